/*
 * Immutable record giving one environment default variable values plus an ordered list of audience
 * allocations.
 */
package io.bidmachine.rollouts.model

case class FeatureSetup(
    env: EnvironmentId,
    defaults: Map[VariableId, Variable],
    allocations: List[FeatureAllocation]
)
