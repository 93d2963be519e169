/*
 * Package-private -1, used as the default sid in ScopeRow.Sid.
 */
package io.bidmachine.rollouts.storage

package object postgres {
  private[postgres] val UnassignedSid: Int = -1
}
