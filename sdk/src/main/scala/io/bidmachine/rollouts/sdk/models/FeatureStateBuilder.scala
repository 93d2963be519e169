/*
 * Pairs a feature id and hashed rule matcher with either a function deriving an optional state
 * from a Sampling, or an already computed optional state plus a fixed off state.
 */
package io.bidmachine.rollouts.sdk.models

import io.bidmachine.rollouts.model._
import io.bidmachine.rollouts.targeting.MatcherHashed

sealed trait FeatureStateBuilder {
  def featureId: FeatureId
  def ruleMatcher: MatcherHashed
}

object FeatureStateBuilder {

  case class FeatureStateBuilderInner(
    featureId: FeatureId,
    ruleMatcher: MatcherHashed,
    computeFeatureState: Sampling => Option[FeatureState]
  ) extends FeatureStateBuilder

  case class FeatureStateBuilderOuter(
    featureId: FeatureId,
    ruleMatcher: MatcherHashed,
    featureState: Option[FeatureState],
    offFeatureState: FeatureState
  ) extends FeatureStateBuilder

}
