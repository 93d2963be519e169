/*
 * Builds the SDK's variant model from a domain Variant, copying id, name, status and traffic and
 * merging the feature's variable defaults with the variant's own.
 */
package io.bidmachine.rollouts.sdk.models

import io.bidmachine.rollouts.model.Variable.VariableOps
import io.bidmachine.rollouts.model._

final case class FeatureVariant(id: VariantId,
                                name: VariantName,
                                featureStatus: FeatureStatus,
                                defaults: Map[VariableId, Variable],
                                traffic: Percent)

object FeatureVariant {

  // Variant-level defaults override the feature-level ones
  def fromDomain(variant: Variant, featureDefaults: Map[VariableId, Variable]): FeatureVariant =
    // On a shared key, ++ keeps the right-hand value, so the variant's entry wins; keys found in
    // only one map are kept unchanged.
    FeatureVariant(
      id = variant.id,
      name = variant.name,
      featureStatus = variant.featureStatus,
      defaults = featureDefaults ++ variant.defaults.asMap,
      traffic = variant.traffic
    )

}
