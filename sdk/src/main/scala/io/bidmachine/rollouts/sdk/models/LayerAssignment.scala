/*
 * Pairs variant labels with per-feature layer states, and can narrow those states to one scope
 * while keeping every label.
 */
package io.bidmachine.rollouts.sdk.models
import io.bidmachine.rollouts.model.FeatureId
import io.bidmachine.rollouts.model.ScopeId

final case class LayerAssignment(labels: Seq[VariantLabel], featureStates: Map[FeatureId, LayerFeatureState]) {

  def forScope(scope: ScopeId, features: Map[FeatureId, Feature]): LayerAssignment = {
    LayerAssignment(
      labels,
      featureStates.filter { case (fid, _) =>
        // Features absent from the map or without a scope give None, so their states are dropped.
        features.get(fid).flatMap(_.scope).contains(scope)
      }
    )
  }

}

object LayerAssignment {
  val Empty: LayerAssignment = LayerAssignment(Vector.empty, Map.empty)
}
