/*
 * Immutable aggregate holding lists of attributes, audiences, environments and features as one
 * value.
 */
package io.bidmachine.rollouts.model

case class Rollouts(
    attributes: List[Attribute],
    audiences: List[Audience],
    environments: List[Environment],
    features: List[Feature]
)
