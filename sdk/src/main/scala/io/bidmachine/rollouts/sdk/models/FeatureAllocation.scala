/*
 * Builds an allocation's feature states from a domain allocation. fromDomain merges defaults and
 * resolves targeting into hashed matchers, and each matcher gets a builder that shares
 * computeFeatureState, which turns the feature on with the defaults only when the label's sampled
 * traffic falls below the allocation's traffic.
 */
package io.bidmachine.rollouts.sdk.models

import io.bidmachine.rollouts.model._
import io.bidmachine.rollouts.targeting.MatcherHashed

final case class FeatureAllocation(
  featureId: FeatureId,
  label: AllocationLabel,
  ruleMatcher: Seq[MatcherHashed],
  defaults: Map[VariableId, Variable],
  traffic: Percent,
  tags: Set[Tag]
) {

  /**
   * One builder per matcher, so an empty ruleMatcher gives no builders.
   */
  val getFeatureStateBuilders: Seq[FeatureStateBuilder] =
    ruleMatcher.map { matcher =>
      FeatureStateBuilder.FeatureStateBuilderInner(
        featureId = featureId,
        ruleMatcher = matcher,
        computeFeatureState = computeFeatureState
      )
    }

  def computeFeatureState(sampling: Sampling): Option[FeatureState] =
    // Sampling is derived from the label, and the comparison is strict, so a draw equal to
    // traffic.double gives None.
    Option.when(
      sampling.deriveForId(label.value).traffic() < traffic.double
    ) {
      FeatureState.on(
        meta = FeatureMeta(
          featureId = featureId,
          traffic = traffic,
          allocationLabel = Some(label),
          tags = tags
        ),
        variables = defaults
      )
    }

}

object FeatureAllocation {

  def fromDomain(
    featureId: FeatureId,
    allocation: Allocation,
    getMatcher: RuleMatcher.Builder,
    upperDefaults: Map[VariableId, Variable],
    tags: Set[Tag]
  ): FeatureAllocation =
    FeatureAllocation(
      featureId = featureId,
      label = allocation.label,
      ruleMatcher = getMatcher(allocation.targeting),
      defaults = upperDefaults ++ allocation.defaults.asMap,
      traffic = allocation.traffic,
      tags = tags
    )

}
