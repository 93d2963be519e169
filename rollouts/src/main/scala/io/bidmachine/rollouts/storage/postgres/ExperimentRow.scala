package io.bidmachine.rollouts.storage.postgres

import java.time.Instant

import io.bidmachine.rollouts.experiment.domain._
import io.bidmachine.rollouts.model._
import io.bidmachine.rollouts.experiment.domain.{Experiment, ExperimentName}
import io.bidmachine.rollouts.targeting.RuleListSyntax

final case class ExperimentRow(
    sid:            ExperimentRow.Sid,
    id:             ExplicitExperimentId,
    environmentSid: Int,
    name:           ExperimentName,
    owner:          Owner,
    status:         ExperimentWorkflowStatus,
    features:       Seq[FeatureId],
    scope:          Option[ScopeId],
    traffic:        Option[Percent],
    targeting:      Option[String],
    variants:       Seq[ExperimentVariant],
    startDate:      Option[Instant],
    finishDate:     Option[Instant],
    hypothesis:     Option[Hypothesis],
    variantReason:  Option[VariantReason],
    targetReason:   Option[TargetReason],
    resources:      Seq[Resource],
    analysis:       Option[Analysis],
    version:        Version
) {

  /**
   * The setup step is passed the derived status, so setup validation can depend on it, and it runs
   * only if status derivation succeeded.
   */
  def toDomain(environmentId: EnvironmentId, namespaceId: NamespaceId, time: Instant): Either[String, Experiment] = for {
    status ← mkLifecycleStatus(time)
    setup ← mkSetup(status)
  } yield Experiment(
    namespaceId,
    environmentId,
    this.id,
    this.name,
    this.owner,
    status,
    setup,
    this.version
  )

  // A Ready experiment is scheduled, running or in analysis depending on where `time` falls between its dates
  private def mkLifecycleStatus(time: Instant): Either[String, ExperimentLifecycleStatus] = this.status match {
    case ExperimentWorkflowStatus.Draft    => Right(ExperimentLifecycleStatus.Draft)
    case ExperimentWorkflowStatus.Paused   => Right(ExperimentLifecycleStatus.Paused)
    case ExperimentWorkflowStatus.Accepted => Right(ExperimentLifecycleStatus.Accepted)
    case ExperimentWorkflowStatus.Rejected => Right(ExperimentLifecycleStatus.Rejected)
    case ExperimentWorkflowStatus.Ready =>
      (startDate, finishDate) match {
        // Both bounds are strict, so a time equal to start or finish counts as Running: with start
        // 10:00 and finish 12:00, time 12:00 gives Running and 12:01 gives Analysis.
        case (Some(start), Some(finish)) =>
          if (time.isBefore(start)) Right(ExperimentLifecycleStatus.Scheduled)
          else if (time.isAfter(finish)) Right(ExperimentLifecycleStatus.Analysis)
          else Right(ExperimentLifecycleStatus.Running)
        // When both dates are missing this case matches first, so only the start-date error is
        // reported.
        case (None, _) =>
          Left("Experiment with status Ready requires start date to be specified")
        case (_, None) =>
          Left("Experiment with status Ready requires finish date to be specified")
      }
  }

  /**
   * The stored Seq fields are converted to List for the call, and all validation of the combined
   * fields is left to ExperimentSetup.make.
   */
  private def mkSetup(status: ExperimentLifecycleStatus): Either[String, ExperimentSetup] = ExperimentSetup.make(
    status        = status,
    features      = this.features.toList,
    scope         = this.scope,
    traffic       = this.traffic,
    targeting     = this.targeting,
    variants      = this.variants.toList,
    startDate     = this.startDate,
    finishDate    = this.finishDate,
    hypothesis    = this.hypothesis,
    variantReason = this.variantReason,
    targetReason  = this.targetReason,
    resources     = this.resources.toList,
    analysis      = this.analysis
  )
}

object ExperimentRow {

  /**
   * A value class over Int whose default marks a row that has no sid yet.
   */
  final case class Sid(sid: Int = UnassignedSid) extends AnyVal

  /**
   * The new row always gets the default unassigned Sid, and the caller supplies the environment's
   * sid.
   */
  def from(experiment: Experiment, environmentSid: Int): ExperimentRow = {
    val (features, scope, traffic, rules, variants, startDate, finishDate, hypothesis, variantReason, targetReason, resources, analysis) = experiment.setup.toFields
    // Empty rules are stored as None rather than as printed text.
    val targeting = if (rules.nonEmpty) Some(rules.print()) else None
    ExperimentRow(
      sid            = Sid(),
      id             = experiment.experimentId,
      environmentSid = environmentSid,
      name           = experiment.name,
      owner          = experiment.owner,
      status         = ExperimentWorkflowStatus.fromLifecycleStatus(experiment.status),
      features       = features,
      scope          = scope,
      traffic        = traffic,
      targeting      = targeting,
      variants       = variants,
      startDate      = startDate,
      finishDate     = finishDate,
      hypothesis     = hypothesis,
      variantReason  = variantReason,
      targetReason   = targetReason,
      resources      = resources,
      analysis       = analysis,
      version        = experiment.version
    )
  }
}
