/*
 * Exposes three zio-query lookups (features of a namespace, one feature, and a feature's
 * experiments), each built by wrapping a private request case class in ZQuery.fromRequest with its
 * own batched data source. When queries are composed and run together, zio-query gathers their
 * requests into one batch per data source. Each batch then folds through FeatureService one
 * request at a time.
 */
package io.bidmachine.rollouts.feature

import io.bidmachine.rollouts.feature.FeatureService.FeatureService
import io.bidmachine.rollouts.model._
import zio.ZIO
import zio.query._

object FeatureQueries {

  private case class GetNamespaceFeatures(namespaceId: NamespaceId) extends Request[Nothing, List[Feature]]
  /**
   * The batch folds over the requests in order, making one FeatureService.findBy call per request
   * rather than one combined call. Each result goes into the map as Right.
   */
  private val NamespaceFeaturesDataSource: DataSource[FeatureService, GetNamespaceFeatures] =
    DataSource.Batched.make("NamespaceFeatures")((requests: zio.Chunk[GetNamespaceFeatures]) =>
      ZIO.foldLeft(requests)(CompletedRequestMap.empty) { (map, request) =>
        FeatureService
          .findBy(request.namespaceId)
          .map(fs => map.insert(request)(Right(fs)))
      }
    )
  /**
   * Requests are case classes, so two calls with the same namespace id in one query run compare
   * equal and can share a single cached lookup.
   */
  def getFeaturesByNamespaceIdQuery(namespaceId: NamespaceId): RQuery[FeatureService, List[Feature]] =
    ZQuery.fromRequest(GetNamespaceFeatures(namespaceId))(NamespaceFeaturesDataSource)

  private case class GetFeature(namespaceId: NamespaceId, featureId: FeatureId)
      extends Request[Throwable, Option[Feature]]
  private val FeatureDataSource: DataSource[FeatureService, GetFeature] =
    // A missing feature is stored as a successful None, not as a failure, so callers must handle
    // the empty Option.
    DataSource.Batched.make("Feature")((requests: zio.Chunk[GetFeature]) =>
      ZIO.foldLeft(requests)(CompletedRequestMap.empty) { (map, request) =>
        FeatureService
          .findBy(request.namespaceId, request.featureId)
          .map(f => map.insert(request)(Right(f)))

      }
    )
  def getFeatureQuery(namespaceId: NamespaceId, featureId: FeatureId): RQuery[FeatureService, Option[Feature]] =
    ZQuery.fromRequest(GetFeature(namespaceId, featureId))(FeatureDataSource)

  private case class GetExperiments(namespaceId: NamespaceId, featureId: FeatureId)
      extends Request[Throwable, List[Experiment]]
  private val ExperimentsDataSource: DataSource[FeatureService, GetExperiments] =
    // Experiments are fetched per (namespace, feature) pair, one findExperiments call per request
    // in the batch, in chunk order.
    DataSource.Batched.make("Experiments")((requests: zio.Chunk[GetExperiments]) =>
      ZIO.foldLeft(requests)(CompletedRequestMap.empty) { (map, request) =>
        FeatureService
          .findExperiments(request.namespaceId, request.featureId)
          .map(f => map.insert(request)(Right(f)))
      }
    )
  def getExperimentsQuery(namespaceId: NamespaceId, featureId: FeatureId): RQuery[FeatureService, List[Experiment]] =
    ZQuery.fromRequest(GetExperiments(namespaceId, featureId))(ExperimentsDataSource)

}
