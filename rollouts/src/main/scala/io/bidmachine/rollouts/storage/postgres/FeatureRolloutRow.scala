/*
 * Stores one rollout of a feature as a row with an unassigned sid, keeping its environment and
 * allocations.
 */
package io.bidmachine.rollouts.storage.postgres

import io.bidmachine.rollouts.model.{Allocation, EnvironmentId, Rollout}
import io.bidmachine.rollouts.storage.postgres.FeatureRolloutRow.Sid

final case class FeatureRolloutRow(
  sid:           Sid,
  featureSid:    FeatureRow.Sid,
  environmentId: EnvironmentId,
  allocations:   Seq[Allocation]
) {
  def toDomain: Rollout =
    // The row keeps only the environment and allocations, so this rebuilt rollout has Nil as its
    // second field, whatever was passed to from.
    Rollout(environmentId, Nil, allocations.toList)
}

object FeatureRolloutRow {
  final case class Sid(sid: Int = UnassignedSid) extends AnyVal

  def from(featureSid: FeatureRow.Sid, rollout: Rollout): FeatureRolloutRow =
    FeatureRolloutRow(
      sid           = Sid(),
      featureSid    = featureSid,
      environmentId = rollout.env,
      allocations   = rollout.allocations
    )
}
