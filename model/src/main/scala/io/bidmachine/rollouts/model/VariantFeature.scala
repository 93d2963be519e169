package io.bidmachine.rollouts.model

import io.circe.generic.semiauto.deriveCodec
import io.circe.Codec
import io.bidmachine.rollouts.model.json.rollouts._

/** Provides some new feature in the context of a specific experiment/rollout */
final case class VariantFeature(
    featureId: FeatureId,
    featureStatus: FeatureStatus,
    variables: List[Variable]
)

object VariantFeature {
  /**
   * Derived codec uses field names as JSON keys, so renaming a field changes the format.
   */
  implicit val VariantFeatureCodec: Codec[VariantFeature] = deriveCodec
}
