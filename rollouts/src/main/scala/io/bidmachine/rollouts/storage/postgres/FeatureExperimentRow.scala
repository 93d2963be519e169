package io.bidmachine.rollouts.storage.postgres

import io.bidmachine.rollouts.model.{EnvironmentId, Experiment}
import io.bidmachine.rollouts.storage.postgres.FeatureExperimentRow.Sid

final case class FeatureExperimentRow(
  sid:           Sid,
  featureSid:    FeatureRow.Sid,
  environmentId: EnvironmentId,
  experiments:   Seq[Experiment]
) {
  def toDomain: Seq[Experiment] =
    experiments
}

object FeatureExperimentRow {
  final case class Sid(sid: Int = UnassignedSid) extends AnyVal

  def from(featureSid: FeatureRow.Sid, experiments: List[Experiment]): List[FeatureExperimentRow] =
    // Environments A, B, A give two rows, with A holding two experiments; an empty list gives no
    // rows.
    experiments.groupBy(_.env).map {
      case (id, experiments) =>
        FeatureExperimentRow(Sid(), featureSid, id, experiments)
    }.toList
}
