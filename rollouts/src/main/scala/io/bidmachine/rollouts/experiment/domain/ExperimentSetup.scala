/*
 * Models an experiment's setup as one of four shapes whose required fields grow stricter with
 * lifecycle status, and builds the matching shape from loose optional inputs. `make` runs each
 * field check as an accumulating ValidatedNel, picks which checks to combine from the status, and
 * joins every failure message into one comma-separated string. `toFields` goes the other way,
 * flattening any shape into one twelve-field tuple of Options and Lists, so callers can read all
 * shapes alike. WrapUp and Completed both wrap a Ready, so every non-draft shape shares the same
 * core fields.
 */
package io.bidmachine.rollouts.experiment.domain

import java.time.Instant

import cats.data.{NonEmptyList, ValidatedNel}
import cats.syntax.all.*
import io.bidmachine.rollouts.model.{ExperimentVariant, FeatureId, Percent, ScopeId}
import io.bidmachine.rollouts.targeting.RuleParser
import io.bidmachine.rollouts.targeting.ast.Rule

/**
 * Types allowed setups for experiment based on their status.
 */
sealed trait ExperimentSetup {

  /**
   * The tuple follows Draft's field order with analysis appended. Draft passes its loose values
   * through, while the other shapes turn NonEmptyList into List and wrap required values in Some.
   * For example, a Ready with startDate t yields Some(t) in the sixth slot. The analysis slot is
   * None for Draft and Ready, the stored Option for WrapUp, and Some for Completed.
   */
  def toFields: (
    List[FeatureId],
    Option[ScopeId],
    Option[Percent],
    List[Rule],
    List[ExperimentVariant],
    Option[Instant],
    Option[Instant],
    Option[Hypothesis],
    Option[VariantReason],
    Option[TargetReason],
    List[Resource],
    Option[Analysis]
  ) = this match {
    // A Draft has no analysis field, so the last slot is always None.
    case ExperimentSetup.Draft(
          features,
          scope,
          traffic,
          targeting,
          variants,
          startDate,
          finishDate,
          hypothesis,
          variantReason,
          targetReason,
          resources
        ) =>
      (
        features,
        scope,
        traffic,
        targeting,
        variants,
        startDate,
        finishDate,
        hypothesis,
        variantReason,
        targetReason,
        resources,
        None
      )
    // A bare Ready also carries no analysis, so its last slot is None even though every other
    // optional slot is Some.
    case ExperimentSetup.Ready(
          features,
          scope,
          traffic,
          targeting,
          variants,
          startDate,
          finishDate,
          hypothesis,
          variantReason,
          targetReason,
          resources
        ) =>
      (
        features.toList,
        scope,
        traffic.some,
        targeting,
        variants.toList,
        startDate.some,
        finishDate.some,
        hypothesis.some,
        variantReason.some,
        targetReason.some,
        resources,
        None
      )
    // The WrapUp analysis is passed on unchanged and may still be None.
    case ExperimentSetup.WrapUp(
          ExperimentSetup.Ready(
            features,
            scope,
            traffic,
            targeting,
            variants,
            startDate,
            finishDate,
            hypothesis,
            variantReason,
            targetReason,
            resources
          ),
          analysis
        ) =>
      (
        features.toList,
        scope,
        traffic.some,
        targeting,
        variants.toList,
        startDate.some,
        finishDate.some,
        hypothesis.some,
        variantReason.some,
        targetReason.some,
        resources,
        analysis
      )
    // Completed is the only case whose analysis slot is always defined.
    case ExperimentSetup.Completed(
          ExperimentSetup.Ready(
            features,
            scope,
            traffic,
            targeting,
            variants,
            startDate,
            finishDate,
            hypothesis,
            variantReason,
            targetReason,
            resources
          ),
          analysis
        ) =>
      (
        features.toList,
        scope,
        traffic.some,
        targeting,
        variants.toList,
        startDate.some,
        finishDate.some,
        hypothesis.some,
        variantReason.some,
        targetReason.some,
        resources,
        analysis.some
      )
  }
}

object ExperimentSetup {

  /**
   * Setup of a draft experiment: only the targeting is validated.
   */
  final case class Draft(
    features: List[FeatureId],
    scope: Option[ScopeId],
    traffic: Option[Percent],
    targeting: List[Rule],
    variants: List[ExperimentVariant],
    startDate: Option[Instant],
    finishDate: Option[Instant],
    hypothesis: Option[Hypothesis],
    variantReason: Option[VariantReason],
    targetReason: Option[TargetReason],
    resources: List[Resource]
  ) extends ExperimentSetup

  /**
   * Setup of a scheduled, running or paused experiment with all required fields present.
   */
  final case class Ready(
    features: NonEmptyList[FeatureId],
    scope: Option[ScopeId],
    traffic: Percent,
    targeting: List[Rule],
    variants: NonEmptyList[ExperimentVariant],
    startDate: Instant,
    finishDate: Instant,
    hypothesis: Hypothesis,
    variantReason: VariantReason,
    targetReason: TargetReason,
    resources: List[Resource]
  ) extends ExperimentSetup

  /**
   * In the analysis stage the experiment is still *Ready*, but also allows adding an analysis.
   * This analysis is only required for the next stage, and until then it can be missing.
   */
  final case class WrapUp(ready: Ready, analysis: Option[Analysis]) extends ExperimentSetup

  /**
   * The final state of the experiment setup. Guaranteed to be ready and have an analysis.
   */
  final case class Completed(ready: Ready, analysis: Analysis) extends ExperimentSetup

  /**
   * Checks accumulate instead of stopping at the first failure. For example, a Running status with
   * no features and no traffic returns Left with both the feature message and the traffic message,
   * joined by ", ". Only the checks listed under the given status run, so a Draft never fails on
   * missing dates or duplicate features.
   */
  def make(
    status: ExperimentLifecycleStatus,
    features: List[FeatureId],
    scope: Option[ScopeId],
    traffic: Option[Percent],
    targeting: Option[String],
    variants: List[ExperimentVariant],
    startDate: Option[Instant],
    finishDate: Option[Instant],
    hypothesis: Option[Hypothesis],
    variantReason: Option[VariantReason],
    targetReason: Option[TargetReason],
    resources: List[Resource],
    analysis: Option[Analysis]
  ): Either[String, ExperimentSetup] = {

    // Both sub-checks always run, so an empty list reports only the non-empty error, because its
    // duplicate list is also empty.
    def featuresValidated: ValidatedNel[String, NonEmptyList[FeatureId]] = {
      val nonEmpty =
        NonEmptyList.fromList(features).toValidNel(s"Status ${status.value} requires at least one feature to be specified")
      // diff removes one occurrence per distinct value, leaving only the extra copies. For
      // example, [a, a, a, b] minus [a, b] leaves [a, a], and the message lists "a" once.
      val duplicates    = features.diff(features.distinct)
      val uniqueFeatures: ValidatedNel[String, Unit] =
        if (duplicates.isEmpty) ().validNel
        else s"All feature IDs must be unique. Duplicates found: ${duplicates.distinct.mkString(", ")}".invalidNel
      (nonEmpty, uniqueFeatures).mapN((features, _) => features)
    }

    // Requires an overall traffic value but does not check its range here.
    def trafficValidated: ValidatedNel[String, Percent] =
      traffic.toValidNel(s"Status ${status.value} requires traffic to be specified")

    // No targeting string means no rules and counts as valid. A present string is parsed, and its
    // single error becomes a one-element NonEmptyList.
    def targetingValidated: ValidatedNel[String, List[Rule]] =
      targeting.fold(List.empty[Rule].validNel[String])(RuleParser.parseInput(_).toValidatedNel)

    def variantsValidated: ValidatedNel[String, NonEmptyList[ExperimentVariant]] = {
      val nonEmpty =
        NonEmptyList.fromList(variants).toValidNel(s"Status ${status.value} requires at least one experiment variant to be specified")
      // Uniqueness is judged by variant id alone, using the same diff approach as for features.
      val ids           = variants.map(_.id)
      val duplicates    = ids.diff(ids.distinct)
      val uniqueIds: ValidatedNel[String, Unit] =
        if (duplicates.isEmpty) ().validNel
        else s"All variant IDs must be unique. Duplicates found: ${duplicates.distinct.mkString(", ")}".invalidNel

      // An empty list sums to 0 and passes this check, so it fails only on the non-empty check.
      // Exactly 100.0 is allowed, while 60 plus 50 gives 110 and is rejected.
      val sum        = variants.map(_.traffic.value).sum
      val trafficSum =
        if (sum <= 100.0) ().validNel else s"Sum of traffic should not be more than 100. Current sum: $sum".invalidNel

      (
        nonEmpty,
        uniqueIds,
        trafficSum
      ).mapN((variants, _, _) => variants)
    }

    // ensure runs only when both dates are present, so a missing date reports only the
    // missing-date errors. isBefore is strict, so equal start and finish instants fail.
    def periodValidated: ValidatedNel[String, (Instant, Instant)] = {
      val startDateV  = startDate.toValidNel(s"Status ${status.value} requires start date to be specified")
      val finishDateV = finishDate.toValidNel(s"Status ${status.value} requires finish date to be specified")
      (startDateV, finishDateV)
        .mapN(Tuple2.apply)
        .ensure(NonEmptyList.one(s"Status ${status.value} requires start date to be before finish date")) { case (s, f) =>
          s.isBefore(f)
        }
    }

    def hypothesisValidated: ValidatedNel[String, Hypothesis] =
      hypothesis.toValidNel(s"Status ${status.value} requires hypothesis to be specified")

    def variantReasonValidated: ValidatedNel[String, VariantReason] =
      variantReason.toValidNel(s"Status ${status.value} requires variant reason to be specified")

    def targetReasonValidated: ValidatedNel[String, TargetReason] =
      targetReason.toValidNel(s"Status ${status.value} requires target reason to be specified")

    // Used only for Accepted and Rejected. The Analysis status takes the raw Option instead.
    def analysisValidated: ValidatedNel[String, Analysis] =
      analysis.toValidNel(s"Status ${status.value} requires analysis to be specified")

    (status match {
      // Only the targeting string is checked, so an unparseable rule fails even a draft. All other
      // inputs are stored as given, including duplicates and traffic sums above 100.
      case ExperimentLifecycleStatus.Draft     =>
        targetingValidated.map(
          Draft(features, scope, traffic, _, variants, startDate, finishDate, hypothesis, variantReason, targetReason, resources)
        )
      // All three statuses produce the same Ready, and the analysis input is ignored.
      case ExperimentLifecycleStatus.Scheduled | ExperimentLifecycleStatus.Running | ExperimentLifecycleStatus.Paused =>
        (
          featuresValidated,
          trafficValidated,
          targetingValidated,
          variantsValidated,
          periodValidated,
          hypothesisValidated,
          variantReasonValidated,
          targetReasonValidated
        ).mapN { (features, traffic, targeting, variants, period, hypothesis, variantReason, targetReason) =>
          // The validated period tuple is split back into separate start and finish dates.
          Ready(
            features,
            scope,
            traffic,
            targeting,
            variants,
            period._1,
            period._2,
            hypothesis,
            variantReason,
            targetReason,
            resources
          )
        }
      // Runs the same eight checks as the Ready statuses, then attaches the analysis Option
      // without requiring it.
      case ExperimentLifecycleStatus.Analysis  =>
        (
          featuresValidated,
          trafficValidated,
          targetingValidated,
          variantsValidated,
          periodValidated,
          hypothesisValidated,
          variantReasonValidated,
          targetReasonValidated
        ).mapN { (features, traffic, targeting, variants, period, hypothesis, variantReason, targetReason) =>
          // Wrapping a fully validated Ready keeps the Ready invariants while the analysis stays
          // optional.
          WrapUp(
            Ready(
              features,
              scope,
              traffic,
              targeting,
              variants,
              period._1,
              period._2,
              hypothesis,
              variantReason,
              targetReason,
              resources
            ),
            analysis
          )
        }
      // Adds the analysis check as a ninth condition. Any missing field, including the analysis,
      // yields a Left that lists every message.
      case ExperimentLifecycleStatus.Accepted | ExperimentLifecycleStatus.Rejected =>
        (
          featuresValidated,
          trafficValidated,
          targetingValidated,
          variantsValidated,
          periodValidated,
          hypothesisValidated,
          variantReasonValidated,
          targetReasonValidated,
          analysisValidated
        ).mapN { (features, traffic, targeting, variants, period, hypothesis, variantReason, targetReason, analysis) =>
          // This is the only place a Completed is built, so its analysis is always present.
          Completed(
            Ready(
              features,
              scope,
              traffic,
              targeting,
              variants,
              period._1,
              period._2,
              hypothesis,
              variantReason,
              targetReason,
              resources
            ),
            analysis
          )
        }
    }).toEither.left.map(_.mkString_(", "))
  }
}
