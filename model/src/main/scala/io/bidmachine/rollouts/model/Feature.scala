package io.bidmachine.rollouts.model

import java.time.Instant

/**
 * Callers that build a feature from input pass only the first six fields; the rest keep their
 * defaults. An unassigned sid is -1, as in the storage rows.
 */
case class Feature(
    id: FeatureId,
    name: FeatureName,
    description: Option[FeatureDescription],
    defaults: List[Variable],
    rollouts: List[Rollout],
    experiments: List[Experiment],
    tags: Option[Set[Tag]] = None,
    scope: Option[ScopeId] = None,
    samplingSettings: Option[SamplingSettings] = None,
    samplingAttr: Option[AttributeId] = None,
    version: Version = Version.Initial,
    sid: Feature.Sid = -1,
    createdAt: Instant = Instant.now(),
    updatedAt: Instant = Instant.now()
) {
  def createdDate: Option[Instant] = Some(createdAt)
  def updatedDate: Option[Instant] = Some(updatedAt)

  /**
   * True when at least one rollout has an active allocation.
   */
  def isActive: Boolean = rollouts.exists(_.isActive)
}

object Feature {
  type Sid = Int
}
