/*
 * Decides one feature's state for one set of attributes. An optional hash and a Sample are built
 * once from the attributes, then experiments and then allocations are tested against that Sample.
 * The first candidate whose rule matches and whose computed state is present wins.
 */
package io.bidmachine.rollouts.sdk

import cats.implicits._
import io.bidmachine.rollouts.model.FeatureId
import io.bidmachine.rollouts.sdk.bloom.HashBuilder
import io.bidmachine.rollouts.sdk.models._
import io.bidmachine.rollouts.targeting._
import io.bidmachine.rollouts.targeting.ast._
import io.bidmachine.rollouts.targeting.matching._

private[sdk] case class FeatureMatcher(private val featureId: FeatureId,
                                       private val allocations: List[FeatureAllocation],
                                       private val attributes: Attr => Option[Value],
                                       private val experiments: List[FeatureExperiment],
                                       private val sampling: Sampling,
                                       private val hashBuilder: Option[HashBuilder]) {

  /**
   * Computed once at construction and None when no builder is given; it must stay above sample,
   * because Scala initialises vals in order and sample would otherwise receive null.
   */
  val hash = hashBuilder.map(_.buildHash(attributes))

  val sample: Sample = new Sample(attributes, hash)

  def calculateFeatureState(): FeatureState = {
    // Experiments take precedence over allocations; the feature is off when nothing matches
    experiments.collectFirstSome(matchState(_))
      .orElse(allocations.collectFirstSome(matchState(_)))
      .getOrElse(new FeatureState.Off(FeatureMeta(featureId)))
  }

  /**
   * Only an exact RTrue counts as a match. A None from computeFeatureState also lets the search
   * fall through to the next candidate.
   */
  private def matchState[A <: FeatureStateBuilder](fsb: A): Option[FeatureState] = {
    if (fsb.ruleMatcher(sample) == Matching.RTrue) fsb.computeFeatureState(sampling)
    else None
  }

}
