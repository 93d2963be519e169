package io.bidmachine.rollouts.layer.domain

import io.bidmachine.rollouts.model.{Percent, VariantFeature}
import io.bidmachine.rollouts.targeting.ast.Rule

/**
 * Immutable variant of a layer; as a case class, equal fields mean equal variants.
 */
final case class LayerVariant(
  // Identifier of the layer variant
  id:        LayerVariantId,
  // Name of the layer variant
  name:      LayerVariantName,
  // Percentage of traffic going to this variant
  traffic:   Percent,
  // Variant targeting rules
  targeting:  List[Rule],
  // Configuration of variant feature flags
  features:   List[VariantFeature]
)
