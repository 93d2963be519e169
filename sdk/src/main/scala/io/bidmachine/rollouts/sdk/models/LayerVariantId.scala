/*
 * Value-class wrapper giving layer variant ids their own type over Int.
 */
package io.bidmachine.rollouts.sdk.models

final case class LayerVariantId(value: Int) extends AnyVal
