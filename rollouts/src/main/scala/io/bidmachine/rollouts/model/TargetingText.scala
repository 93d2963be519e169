/*
 * Wraps targeting text in an AnyVal value class and provides an empty constant.
 */
package io.bidmachine.rollouts.model

final case class TargetingText(value: String) extends AnyVal

object TargetingText {
  val Empty: TargetingText = TargetingText("")
}
