/*
 * Value-class wrapper giving layer ids their own type over Int.
 */
package io.bidmachine.rollouts.sdk.models

final case class LayerId(value: Int) extends AnyVal
