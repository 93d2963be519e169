/*
 * Immutable records for a layer's control group and its variants; only variants carry targeting
 * rules.
 */
package io.bidmachine.rollouts.sdk.api

import io.bidmachine.rollouts.targeting.ast.Rule

final case class LayerControl(rangeUpperBoundary: Percent, features: Vector[VariantFeature])

final case class LayerVariant(
  id:                 LayerVariant.Id,
  rangeUpperBoundary: Percent,
  targeting:          Vector[Rule],
  features:           Vector[VariantFeature]
)

object LayerVariant {
  /**
   * The AnyVal wrapper keeps variant ids type-distinct from layer ids.
   */
  final case class Id(value: Int)     extends AnyVal
}
