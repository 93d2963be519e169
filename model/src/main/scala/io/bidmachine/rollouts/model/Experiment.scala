package io.bidmachine.rollouts.model

import io.bidmachine.rollouts.targeting.ast.Rule

/**
 * Targeting holds the rules of the audience; without them the experiment targets everyone.
 */
case class Experiment(
    id: ExperimentId,
    name: ExperimentName,
    env: EnvironmentId,
    audience: AudienceId,
    traffic: Percent,
    variants: List[Variant],
    targeting: List[Rule] = Nil
)
