/*
 * Exposes environment lookups as ZQuery values. Namespace listings go through a batched data
 * source, so such requests made in the same query round reach it together. A single environment
 * lookup instead runs directly as a service effect.
 */
package io.bidmachine.rollouts.environment

import io.bidmachine.rollouts.model.{Environment, EnvironmentId, NamespaceId}
import zio.query.{CompletedRequestMap, DataSource, Request, ZQuery}
import zio.{Chunk, Has, ZIO}

object EnvironmentQueries {

  type EnvironmentQuery = Has[EnvironmentService.Service]

  def getEnvironmentsByNamespaceIdQuery(namespaceId: NamespaceId): ZQuery[EnvironmentQuery, Nothing, List[Environment]] =
    ZQuery.fromRequest(GetNamespaceEnvironments(namespaceId))(EnvironmentDataSource)

  /**
   * Bypasses the data source, so these lookups are not grouped with other requests.
   */
  def getEnvironmentQuery(namespaceId: NamespaceId, environmentId: EnvironmentId): ZQuery[EnvironmentQuery, Nothing, Option[Environment]] =
    ZQuery.fromEffect(EnvironmentService.findBy(namespaceId, environmentId))

  private val EnvironmentDataSource: DataSource[EnvironmentQuery, GetNamespaceEnvironments] =
    DataSource.Batched.make("NamespaceEnvironments") { requests: Chunk[GetNamespaceEnvironments] =>
      // Each request in a batch still makes its own findBy call, run one after another by the
      // fold. Results are inserted as Right because the request's error type is Nothing.
      ZIO.foldLeft(requests)(CompletedRequestMap.empty) {
        case (map, request) =>
          EnvironmentService.findBy(request.namespaceId).map { e =>
            map.insert(request)(Right(e))
          }
      }
    }

  case class GetNamespaceEnvironments(namespaceId: NamespaceId)
    extends Request[Nothing, List[Environment]]

}
