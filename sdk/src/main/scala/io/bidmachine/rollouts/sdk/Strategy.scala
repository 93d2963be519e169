/*
 * Declares a sealed Strategy type with exactly three singleton cases, enabling exhaustive
 * matching.
 */
package io.bidmachine.rollouts.sdk

sealed trait Strategy

object Strategy {
  object Legacy extends Strategy
  object Compare extends Strategy
  object Indexed extends Strategy
}
