/*
 * Immutable record pairing one audience with a traffic percent and its own variable values keyed
 * by variable id.
 */
package io.bidmachine.rollouts.model

case class FeatureAllocation(
    audience: AudienceId,
    defaults: Map[VariableId, Variable],
    traffic: Percent
)
