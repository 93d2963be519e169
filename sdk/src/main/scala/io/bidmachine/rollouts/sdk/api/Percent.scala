/*
 * Wraps a Double as a typed percentage; AnyVal makes it a value class.
 */
package io.bidmachine.rollouts.sdk.api

final case class Percent(value: Double) extends AnyVal {}
