/*
 * Exposes namespace lookups from NamespaceService as ZIO queries and turns each Namespace found
 * into a NamespaceView. Both public queries run one service effect, then pass the results through
 * the private builder. The builder attaches child queries for the namespace's environments,
 * features, audiences and attributes, each keyed by that namespace's id.
 */
package io.bidmachine.rollouts.namespace

import io.bidmachine.rollouts.attribute.AttributeQueries
import io.bidmachine.rollouts.audience.AudienceQueries.getAudiencesByNamespaceIdQuery
import io.bidmachine.rollouts.environment.EnvironmentQueries.getEnvironmentsByNamespaceIdQuery
import io.bidmachine.rollouts.feature.FeatureQueries.getFeaturesByNamespaceIdQuery
import io.bidmachine.rollouts.model.{Namespace, NamespaceId}
import io.bidmachine.rollouts.namespace.NamespaceService.NamespaceService
import zio.query.{URQuery, ZQuery}

object NamespaceQueries {

  /**
   * Yields None when the service finds no namespace with this id.
   */
  def namespaceByIdQuery(namespaceId: NamespaceId): URQuery[NamespaceService, Option[NamespaceView]] =
    // The outer map works on the query and the inner map works on the Option, so a missing
    // namespace stays None and no view is built for it.
    ZQuery
      .fromEffect(NamespaceService.findById(namespaceId))
      .map(_.map(namespaceViewFromNamespace))

  def namespacesQuery: URQuery[NamespaceService, List[NamespaceView]] =
    // Views keep the order the service returns, and an empty list gives an empty list; three
    // namespaces give three views, each holding its own four unrun child queries.
    ZQuery
      .fromEffect(NamespaceService.findAll)
      .map(_.map(namespaceViewFromNamespace))

  /**
   * Child queries are built here, not run; each executes only when something runs that ZQuery.
   */
  private def namespaceViewFromNamespace(namespace: Namespace): NamespaceView = new NamespaceView(
    id = namespace.id,
    name = namespace.name,
    environments = getEnvironmentsByNamespaceIdQuery(namespace.id),
    features = getFeaturesByNamespaceIdQuery(namespace.id),
    audiences = getAudiencesByNamespaceIdQuery(namespace.id),
    attributes = AttributeQueries.attributes(namespace.id)
  )

}
