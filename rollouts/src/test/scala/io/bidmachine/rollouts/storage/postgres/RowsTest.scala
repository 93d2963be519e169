package io.bidmachine.rollouts.storage.postgres

import io.bidmachine.rollouts.experiment.domain.{Experiment, ExperimentLifecycleStatus, ExperimentSetup, Owner}
import io.bidmachine.rollouts.experiment.domain.{ExperimentName => Name, Hypothesis, TargetReason, VariantReason}
import io.bidmachine.rollouts.layer.domain._
import io.bidmachine.rollouts.model._
import io.bidmachine.rollouts.targeting.RuleParser
import io.circe.syntax._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.time.Instant

class RowsTest {
  private val ns     = NamespaceId("ns")
  private val env    = EnvironmentId("prod")
  private val start  = Instant.parse("2024-01-01T00:00:00Z")
  private val finish = Instant.parse("2024-02-01T00:00:00Z")

  /**
   * A Running setup with both dates and two targeting rules, shared by the experiment tests.
   */
  private val setup = ExperimentSetup.make(ExperimentLifecycleStatus.Running, List(FeatureId("f")), None, Some(Percent(10)),
    Some("country == \"US\"\nage > 18"), List(ExperimentVariant(VariantId("a"), VariantName("A"), Nil, Percent(100))),
    Some(start), Some(finish), Some(Hypothesis.unsafe("h")), Some(VariantReason.unsafe("v")), Some(TargetReason.unsafe("t")), Nil, None)
  private val experiment = Experiment(ns, env, ExplicitExperimentId("x"), Name.unsafe("X"), Owner.unsafe("me"),
    ExperimentLifecycleStatus.Running, setup.toOption.get, Version.Initial)

  @Test def experimentRowKeepsTheExperiment(): Unit = {
    val row = ExperimentRow.from(experiment, 1)
    assertEquals(ExperimentWorkflowStatus.Ready, row.status)
    // Targeting is stored as text with one rule per line and numbers as doubles, so 18 becomes
    // 18.0.
    assertEquals(Some("country == \"US\"\nage > 18.0"), row.targeting)
    assertEquals(Right(experiment), row.toDomain(env, ns, start.plusSeconds(1)))
  }

  /**
   * A Ready row becomes Scheduled before start, Running up to and including finish, and Analysis
   * after finish.
   */
  @Test def readyRowResolvesItsStatusByTime(): Unit = {
    val row = ExperimentRow.from(experiment, 1)
    assertEquals(Right(ExperimentLifecycleStatus.Scheduled), row.toDomain(env, ns, start.minusSeconds(1)).map(_.status))
    assertEquals(Right(ExperimentLifecycleStatus.Running), row.toDomain(env, ns, finish).map(_.status))
    assertEquals(Right(ExperimentLifecycleStatus.Analysis), row.toDomain(env, ns, finish.plusSeconds(1)).map(_.status))
    assertEquals(Left("Experiment with status Ready requires start date to be specified"), row.copy(startDate = None).toDomain(env, ns, start))
    assertEquals(Left("Experiment with status Ready requires finish date to be specified"), row.copy(finishDate = None).toDomain(env, ns, start))
  }

  @Test def workflowStatusOfEveryLifecycleStatus(): Unit = {
    import ExperimentWorkflowStatus._
    assertEquals(List(Draft, Ready, Ready, Paused, Ready, Accepted, Rejected),
                 ExperimentLifecycleStatus.values.toList.map(fromLifecycleStatus))
  }

  @Test def featureRowJoinsItsExperimentAndRolloutRows(): Unit = {
    def rollout(e: String)   = Rollout(EnvironmentId(e), Nil, List(Allocation(AudienceId("everyone"), Nil, Percent(50))))
    def experiment(e: String) = io.bidmachine.rollouts.model.Experiment(ExperimentId(e), ExperimentName(e), EnvironmentId(e), AudienceId("everyone"), Percent(5), Nil)
    val feature = Feature(FeatureId("f"), FeatureName("F"), None, Nil, List(rollout("prod"), rollout("dev")),
                          List(experiment("prod"), experiment("dev")))
    val row = FeatureRow.from(feature, NamespaceRow.Sid(1))
    // The payload holds no rollouts, because rollouts and experiments are kept in their own rows.
    assertEquals(Nil, row.payload.rollouts)
    // With no child rows, the feature comes back without rollouts or experiments.
    assertEquals(feature.copy(rollouts = Nil, experiments = Nil), row.toDomain(Nil, Nil))
    // Joined child rows come back in reverse order, so prod and dev swap.
    val sorted = feature.copy(rollouts = feature.rollouts.reverse, experiments = feature.experiments.reverse)
    assertEquals(sorted, row.toDomain(FeatureExperimentRow.from(row.sid, feature.experiments), feature.rollouts.map(FeatureRolloutRow.from(row.sid, _))))
  }

  private val variant = LayerVariant(LayerVariantId.unsafeFrom(0), LayerVariantName.from("control").toOption.get, Percent(100),
    RuleParser.parseInput("age > 18").toOption.get, List(VariantFeature(FeatureId("f"), FeatureStatus.On, Nil)))

  @Test def layerRowKeepsTheLayer(): Unit = {
    val layer = Layer(ns, env, LayerId.unsafeFrom(3), LayerName.from("L").toOption.get, Nil, List(variant), 0, Version.Initial, LayerStatus.Active)
    assertEquals(Right(layer), LayerRow.from(layer, 7).toDomain(env, ns))
    // A sid of 0 is refused when converting back.
    assertTrue(LayerRow.from(layer, 7).copy(sid = LayerRow.Sid(0)).toDomain(env, ns).isLeft)
    // Layer 3 and variant 7 give comboId 307.
    assertEquals(307, LayerVariantLabel(LayerId.unsafeFrom(3), LayerVariantId.unsafeFrom(7)).comboId)
  }

  @Test def layerCodecsRoundTripAVariant(): Unit = {
    import LayerCodecs._
    val json = variant.asJson
    assertEquals(Right(0), json.hcursor.get[Int]("id"))
    assertEquals(Right("control"), json.hcursor.get[String]("name"))
    assertEquals(Right(variant), json.as[LayerVariant])
    // Overriding id with -1 makes decoding fail.
    assertTrue(json.deepMerge(io.circe.Json.obj("id" -> (-1).asJson)).as[LayerVariant].isLeft)
  }
}
