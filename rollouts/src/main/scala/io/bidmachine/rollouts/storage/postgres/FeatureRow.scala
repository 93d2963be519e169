package io.bidmachine.rollouts.storage.postgres

import java.time.Instant

import io.bidmachine.rollouts.model._
import FeatureRow.Sid

final case class FeatureRow(
    id: FeatureId,
    name: FeatureName,
    description: FeatureDescription,
    tags: Seq[TagName],
    createdAt: Instant,
    updatedAt: Instant,
    version: Version = Version.Initial,
    payload: Feature,
    sid: Sid,
    namespaceSid: NamespaceRow.Sid) {

  def toDomain(
      experimentRows: List[FeatureExperimentRow],
      rolloutRows: List[FeatureRolloutRow]
  ): Feature = {
    // Child rows take precedence; the payload's own lists are used only when no rows are passed.
    // Both results are sorted by env, so the order does not depend on row order.
    val experiments = (if (experimentRows.isEmpty) payload.experiments
                       else experimentRows.flatMap(_.toDomain))
      .sortBy(_.env)
    val rollouts = (if (rolloutRows.isEmpty) payload.rollouts
                    else rolloutRows.map(_.toDomain))
      .sortBy(_.env)
    // The row's sid overwrites whatever sid the payload holds, so a payload saved before a sid was
    // assigned comes back with the real one.
    payload.copy(
      rollouts = rollouts,
      experiments = experiments,
      sid = sid.sid
    )
  }

}

object FeatureRow {
  /**
   * The default UnassignedSid marks a row that has not yet been given a sid.
   */
  final case class Sid(sid: Int = UnassignedSid) extends AnyVal

  /**
   * A missing description becomes empty, missing tags become an empty Seq of names, and both
   * missing dates take the same now. Rollouts and experiments are stripped from payload because
   * they live in child rows.
   */
  def from(feature: Feature, namespaceSid: NamespaceRow.Sid, now: Instant = Instant.now): FeatureRow =
    FeatureRow(
      id = feature.id,
      name = feature.name,
      description = feature.description.getOrElse(FeatureDescription("")),
      tags = feature.tags.fold(Seq.empty[TagName])(_.toSeq.map(_.name)),
      createdAt = feature.createdDate.getOrElse(now),
      updatedAt = feature.updatedDate.getOrElse(now),
      version = feature.version,
      payload = feature.copy(rollouts = Nil, experiments = Nil),
      sid = FeatureRow.Sid(),
      namespaceSid = namespaceSid
    )

}
