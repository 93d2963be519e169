/*
 * Immutable data model for a layer: an id, a control group and a vector of variants.
 */
package io.bidmachine.rollouts.sdk.api

import io.bidmachine.rollouts.sdk.api.Layer.Id

final case class Layer(id: Id, control: LayerControl, variants: Vector[LayerVariant])

object Layer {
  final case class Id(value: Int)      extends AnyVal
}
