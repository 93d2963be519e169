package io.bidmachine.rollouts.namespace

import io.bidmachine.rollouts.attribute.AttributeService.AttributeService
import io.bidmachine.rollouts.audience.AudienceRaw
import io.bidmachine.rollouts.audience.AudienceService.AudienceService
import io.bidmachine.rollouts.environment.EnvironmentQueries.EnvironmentQuery
import io.bidmachine.rollouts.feature.FeatureService.FeatureService
import io.bidmachine.rollouts.model.{Attribute, Environment, Feature, NamespaceId, NamespaceName}
import zio.query.{RQuery, URQuery}

/**
 * The GraphQL view of a namespace; its environments, features, audiences and attributes are queries that run
 * only when a request selects them.
 */
case class NamespaceView(
    id: NamespaceId,
    name: NamespaceName,
    environments: URQuery[EnvironmentQuery, List[Environment]],
    features: RQuery[FeatureService, List[Feature]],
    audiences: URQuery[AudienceService, List[AudienceRaw]],
    attributes: RQuery[AttributeService, List[Attribute]]
)
