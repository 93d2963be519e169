package io.bidmachine.rollouts.model

import io.bidmachine.rollouts.targeting.ast.Rule

/**
 * An explicit experiment as the SDK reads it.
 */
final case class ExperimentView(
    id: ExplicitExperimentId,
    traffic: Percent,
    targeting: List[Rule],
    features: List[FeatureId],
    variants: List[ExperimentVariant],
    scope: Option[ScopeId]
)
