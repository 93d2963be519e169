/*
 * Wraps a Long id in a value class, with constant GlobalControl equal to id 0.
 */
package io.bidmachine.rollouts.sdk.models

final case class ExposureId(value: Long) extends AnyVal

object ExposureId {

  val GlobalControl: ExposureId = ExposureId(0L)
}
