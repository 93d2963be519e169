/*
 * Describes an experiment with its traffic, targeting rules, features and variants, and draws one
 * variant at random, weighted by each variant's traffic share.
 */
package io.bidmachine.rollouts.sdk.models

import io.bidmachine.rollouts.model.{ExplicitExperimentId, FeatureId, Percent, ScopeId}
import io.bidmachine.rollouts.targeting.ast.Rule

final case class Experiment(
    id: ExplicitExperimentId,
    traffic: Percent,
    targeting: List[Rule],
    features: Set[FeatureId],
    variants: List[ExperimentVariant],
    scope: Option[ScopeId]
) {

  private val enabledVariants: Array[ExperimentVariant] = variants.filterNot(_.traffic.double == 0.0).toArray
  /**
   * Running totals of the enabled shares with the leading zero dropped, so shares 30, 0, 70 give
   * sums 30, 100.
   */
  private val cumulativeSums: Array[Double]             = enabledVariants.scanLeft(0.0)(_ + _.traffic.double).drop(1)

  // Picks the first variant whose cumulative traffic share reaches the random sample.
  def chooseVariant(): ExperimentVariant = {
    val t     = Sampling.TrueRandom.traffic()
    val index = cumulativeSums.indexWhere(t <= _)
    enabledVariants(index)
  }

}
