/*
 * Marks where a rule sits: a feature's rollout allocation in an environment, or a feature's
 * experiment.
 */
package io.bidmachine.rollouts.sdk.bloom

import io.bidmachine.rollouts.model.{EnvironmentId, ExperimentId, FeatureId}

/**
 * Sealed, so pattern matches over locations are checked for exhaustiveness.
 */
sealed trait RuleLocation

case class RolloutLocation(featureId: FeatureId, rolloutEnv: EnvironmentId, allocationIndex: Int) extends RuleLocation
case class ExperimentLocation(featureId: FeatureId, experimentId: ExperimentId)                   extends RuleLocation
