/*
 * Checks how ExperimentSetup.make turns loose fields into a setup for each lifecycle status. Draft
 * keeps what it is given, while Scheduled, Running and Paused must build a complete Ready value.
 * Analysis wraps Ready in WrapUp, and Rejected and Accepted also need an analysis. The make helper
 * fills every argument with valid values, so each test changes only what it checks, and ready is
 * the expected result for those defaults.
 */
package io.bidmachine.rollouts.experiment.domain

import cats.data.NonEmptyList
import io.bidmachine.rollouts.experiment.domain.{ExperimentLifecycleStatus => S}
import io.bidmachine.rollouts.experiment.domain.ExperimentSetup.{Completed, Draft, Ready, WrapUp}
import io.bidmachine.rollouts.model.{ExperimentVariant, FeatureId, Percent, VariantId, VariantName}
import io.bidmachine.rollouts.targeting.RuleParser
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.time.Instant

class ExperimentSetupTest {
  private val start   = Instant.parse("2024-01-01T00:00:00Z")
  private val finish  = Instant.parse("2024-02-01T00:00:00Z")
  private val f       = FeatureId("f")
  private def variant(id: String, traffic: Double) = ExperimentVariant(VariantId(id), VariantName(id), Nil, Percent(traffic))
  private val targeting = """country == "US""""

  private def make(status: S,
                   features: List[FeatureId] = List(f),
                   variants: List[ExperimentVariant] = List(variant("a", 40), variant("b", 60)),
                   startDate: Option[Instant] = Some(start),
                   finishDate: Option[Instant] = Some(finish),
                   rules: Option[String] = Some(targeting),
                   analysis: Option[Analysis] = None) =
    ExperimentSetup.make(status, features, None, Some(Percent(10)), rules, variants, startDate, finishDate,
                         Some(Hypothesis.unsafe("h")), Some(VariantReason.unsafe("v")), Some(TargetReason.unsafe("t")), Nil, analysis)

  private val ready = Ready(NonEmptyList.one(f), None, Percent(10), RuleParser.parseInput(targeting).toOption.get,
    NonEmptyList.of(variant("a", 40), variant("b", 60)), start, finish, Hypothesis.unsafe("h"), VariantReason.unsafe("v"),
    TargetReason.unsafe("t"), Nil)

  @Test def draftKeepsAnythingButBadTargeting(): Unit = {
    // Duplicate ids, traffic of 160 and a start after the finish are all kept by Draft.
    val variants = List(variant("a", 80), variant("a", 80))
    assertEquals(
      Right(Draft(List(f, f), None, Some(Percent(10)), Nil, variants, Some(finish), Some(start), Some(Hypothesis.unsafe("h")),
                  Some(VariantReason.unsafe("v")), Some(TargetReason.unsafe("t")), Nil)),
      make(S.Draft, List(f, f), variants, Some(finish), Some(start), None)
    )
    // Unparseable rules are the one thing that makes Draft fail.
    assertTrue(make(S.Draft, rules = Some("country ==")).isLeft)
  }

  @Test def readyStatusesBuildTheirSetup(): Unit = {
    List(S.Scheduled, S.Running, S.Paused).foreach(s => assertEquals(Right(ready), make(s)))
    assertEquals(Right(WrapUp(ready, None)), make(S.Analysis))
    assertEquals(Right(Completed(ready, Analysis.unsafe("a"))), make(S.Rejected, analysis = Some(Analysis.unsafe("a"))))
    // Accepted, like Rejected, requires an analysis.
    assertEquals(Left("Status accepted requires analysis to be specified"), make(S.Accepted))
  }

  @Test def allErrorsComeBackTogether(): Unit = {
    // Validation gathers every error, joined with ", ", instead of stopping at the first one.
    assertEquals(
      Left(List(
        "Status running requires at least one feature to be specified",
        "Status running requires at least one experiment variant to be specified",
        "Status running requires start date to be specified",
        "Status running requires finish date to be specified"
      ).mkString(", ")),
      make(S.Running, Nil, Nil, None, None)
    )
    // Traffic of 50 + 50.5 = 100.5 is over 100, and finish is passed as the start date so that the
    // dates are out of order.
    assertEquals(
      Left(List(
        "All feature IDs must be unique. Duplicates found: f",
        "All variant IDs must be unique. Duplicates found: a",
        "Sum of traffic should not be more than 100. Current sum: 100.5",
        "Status paused requires start date to be before finish date"
      ).mkString(", ")),
      make(S.Paused, List(f, f), List(variant("a", 50), variant("a", 50.5)), Some(finish), Some(start))
    )
  }
}
