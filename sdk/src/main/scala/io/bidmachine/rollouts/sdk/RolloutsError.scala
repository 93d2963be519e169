/*
 * Wraps a message in an unchecked exception that can be thrown or returned as a value.
 */
package io.bidmachine.rollouts.sdk

final case class RolloutsError(message: String) extends RuntimeException(message)
