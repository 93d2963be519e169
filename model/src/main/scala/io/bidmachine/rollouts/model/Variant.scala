/*
 * Immutable record of one variant: identity, feature status, default variables and traffic share.
 */
package io.bidmachine.rollouts.model

final case class Variant(
    id: VariantId,
    name: VariantName,
    featureStatus: FeatureStatus,
    defaults: List[Variable],
    traffic: Percent
)
