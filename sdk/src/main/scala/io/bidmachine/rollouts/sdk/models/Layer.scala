/*
 * Converts API layer descriptions into SDK models. A layer holds one control variant and a vector
 * of contender variants. Each variant carries its range upper boundary and its features keyed by
 * id, with each feature's variables keyed by id. The control gets id 0, no targeting and an
 * always-true matcher; every contender keeps its own targeting rules and gets the matcher builder
 * passed to `fromApi`.
 */
package io.bidmachine.rollouts.sdk.models

import io.bidmachine.rollouts.model.{FeatureId, FeatureStatus, Variable, VariableId}
import io.bidmachine.rollouts.sdk.api
import io.bidmachine.rollouts.targeting.ast.Rule

final case class LayerVariantFeature(
  status: FeatureStatus,
  variables: Map[VariableId, Variable]
)

final case class LayerVariant(
  id: LayerVariantId,
  rangeUpperBoundary: Double,
  features: Map[FeatureId, LayerVariantFeature],
  targeting: List[Rule],
  getMatcher: RuleMatcher.Builder
)

object LayerVariant {
  def control(
    rangeUpperBoundary: Double,
    features: Map[FeatureId, LayerVariantFeature]
  ): LayerVariant = LayerVariant(
    id = LayerVariantId(0),
    rangeUpperBoundary = rangeUpperBoundary,
    features = features,
    targeting = Nil,
    getMatcher = RuleMatcher.AlwaysTrueBuilder
  )
}

final case class Layer(
  id: LayerId,
  control: LayerVariant,
  contenders: Vector[LayerVariant]
) {
  /**
   * The control is prepended, so index 0 is always the control variant.
   */
  val allVariants: Vector[LayerVariant] = control +: contenders
  /**
   * Union across all variants, so a feature present in several variants appears once.
   */
  val featureIds: Set[FeatureId] = allVariants.flatMap(_.features.keys).toSet
}

object Layer {

  def fromApi(layer: api.Layer, getMatcher: RuleMatcher.Builder): Layer = Layer(
    id = LayerId(layer.id.value),
    control = toLayerControl(layer.control),
    contenders = layer.variants.map(toLayerVariant(_, getMatcher))
  )

  private def toLayerControl(v: api.LayerControl): LayerVariant = LayerVariant.control(
    rangeUpperBoundary = v.rangeUpperBoundary.value,
    features = v.features.map { f =>
      f.id -> LayerVariantFeature(
        status = f.status,
        variables = f.variables.map(x => x.id -> x).toMap
      )
    }.toMap
  )

  /**
   * All contenders of one layer share the same matcher builder.
   */
  private def toLayerVariant(v: api.LayerVariant, getMatcher: RuleMatcher.Builder): LayerVariant = LayerVariant(
    id = LayerVariantId(v.id.value),
    rangeUpperBoundary = v.rangeUpperBoundary.value,
    features = v.features.map { f =>
      f.id -> LayerVariantFeature(
        status = f.status,
        variables = f.variables.map(x => x.id -> x).toMap
      )
    }.toMap,
    targeting = v.targeting.toList,
    getMatcher = getMatcher
  )

}
