/*
 * Models one experiment on a feature: a sampling derived for the experiment id decides whether the
 * experiment applies at all, then the caller's sampling picks a variant by cumulative variant
 * traffic. The result is an Off state or an On state built from the variant's defaults, with
 * metadata naming this experiment and variant. Each targeting matcher gets its own builder that
 * defers to computeFeatureState.
 */
package io.bidmachine.rollouts.sdk.models

import cats.syntax.all.*
import io.bidmachine.rollouts.model.{ExperimentId, *}
import io.bidmachine.rollouts.sdk.models.FeatureState.Off
import io.bidmachine.rollouts.targeting.MatcherHashed

final case class FeatureExperiment(
    featureId: FeatureId,
    id: ExperimentId,
    name: ExperimentName,
    ruleMatcher: Seq[MatcherHashed],
    traffic: Percent,
    variants: List[FeatureVariant],
    tags: Set[Tag]
) {

  /**
   * Zero-traffic variants are dropped so that chooseVariant can never land on them.
   */
  private val enabledVariants = variants.filterNot(_.traffic.double == 0)
  /**
   * Running totals of variant traffic with the leading zero removed, e.g. traffic 0.3 and 0.7
   * gives 0.3 and 1.0.
   */
  private val cumulativeSums  = enabledVariants.scanLeft(0.0)(_ + _.traffic.double).drop(1)

  def chooseVariant(sampling: Sampling): FeatureVariant = {
    val traffic = sampling.traffic()
    // The first total at or above the sample wins: with totals 0.3 and 1.0, a sample of 0.3 picks
    // index 0 and 0.5 picks index 1.
    val index   = cumulativeSums.indexWhere(t => traffic <= t)
    enabledVariants(index)
  }

  def computeFeatureState(sampling: Sampling): Option[FeatureState] = {
    // Create new `Sampling` against this `experiment.id`
    Option.when(sampling.deriveForId(id.value).traffic() < traffic.double) {
      // The variant comes from the caller's sampling, not from the one derived for the experiment
      // id.
      val variant        = chooseVariant(sampling)
      val experimentMeta = FeatureMeta(
        featureId,
        traffic,
        allocationLabel = None,
        experiment = ExperimentInfo(this, variant).some,
        tags = tags
      )
      variant.featureStatus match {
        case FeatureStatus.Off =>
          Off(experimentMeta)
        case FeatureStatus.On  =>
          FeatureState.on(variant.defaults, experimentMeta)
      }
    }
  }

  /**
   * Built once at construction, with one builder per matcher; an empty matcher list yields no
   * builders.
   */
  val getFeatureStateBuilders: Seq[FeatureStateBuilder] =
    ruleMatcher.map { matcher =>
      FeatureStateBuilder.FeatureStateBuilderInner(featureId, matcher, computeFeatureState)
    }

}

object FeatureExperiment {

  def fromDomain(
      featureId: FeatureId,
      exp: Experiment,
      getMatcher: RuleMatcher.Builder,
      featureDefaults: Map[VariableId, Variable],
      tags: Set[Tag]
  ): FeatureExperiment = {
    FeatureExperiment(
      featureId = featureId,
      id = exp.id,
      name = exp.name,
      ruleMatcher = getMatcher(exp.targeting),
      traffic = exp.traffic,
      variants = exp.variants.map(FeatureVariant.fromDomain(_, featureDefaults)),
      tags = tags
    )
  }

}
