/*
 * Turns a domain rollout into its SDK form, merging feature defaults with rollout defaults and
 * building every allocation from the merged map.
 */
package io.bidmachine.rollouts.sdk.models

import io.bidmachine.rollouts.model.{FeatureId, Rollout, Tag, Variable, VariableId}

final case class FeatureRollout(defaults: Map[VariableId, Variable], allocations: List[FeatureAllocation])

object FeatureRollout {

  def fromDomain(
      featureId: FeatureId,
      rollout: Rollout,
      matcher: RuleMatcher.Builder,
      featureDefaults: Map[VariableId, Variable],
      tags: Set[Tag]
  ): FeatureRollout = {
    // In ++ the right side wins, so a rollout default replaces a feature default with the same
    // VariableId.
    val rolloutDefaults = featureDefaults ++ rollout.defaults.asMap
    FeatureRollout(
      rolloutDefaults,
      rollout.allocations.map(FeatureAllocation.fromDomain(featureId, _, matcher, rolloutDefaults, tags))
    )
  }

}
