/*
 * Plain argument records for feature operations, each scoped to a namespace; lookups add a feature
 * id where they need one, and upserts carry input payloads.
 */
package io.bidmachine.rollouts.feature

import io.bidmachine.rollouts.feature.input.{ ExperimentInput, FeatureInput }
import io.bidmachine.rollouts.model.{ FeatureId, NamespaceId }

object FeatureApiArgs {

  case class FindFeaturesArgs(namespaceId: NamespaceId)
  case class FindExperimentsArgs(namespaceId: NamespaceId, featureId: FeatureId)

  case class FindFeatureArgs(namespaceId: NamespaceId, featureId: FeatureId)

  case class UpsertFeatureArg(namespaceId: NamespaceId, feature: FeatureInput)
  /**
   * Carries a list of experiment inputs for one feature in a single call.
   */
  case class UpsertExperimentsArg(
      namespaceId: NamespaceId,
      featureId: FeatureId,
      experiments: List[ExperimentInput]
  )

}
