/*
 * Fetches rollout data over HTTP for one namespace and environment. The two requests are built
 * once per client from the config: one for the active-feature namespace view and one for the ids
 * of features tagged fanout. Failed or undecodable responses are logged and become None or an
 * empty list. The factories wrap the client in a Resource that owns and closes the HTTP backend,
 * optionally wrapping that backend first.
 */
package io.bidmachine.rollouts.sdk

import cats.Monad
import cats.effect.{Async, Resource}
import cats.syntax.all._
import com.github.plokhotnyuk.jsoniter_scala.core.readFromArray
import com.typesafe.scalalogging.LazyLogging
import io.bidmachine.rollouts.feature.HttpProtocol
import io.bidmachine.rollouts.model.{EnvironmentId, FeatureId, NamespaceId}
import io.bidmachine.rollouts.sdk.api.NamespaceViewRes
import io.bidmachine.rollouts.sdk.api.SdkApiCirceCodecs.NamespaceViewResCodec
import io.bidmachine.rollouts.sdk.metrics.client.KamonBackend
import kamon.metric.MetricBuilding
import sttp.client3._
import sttp.client3.asynchttpclient.cats.AsyncHttpClientCatsBackend
import sttp.client3.circe._
import sttp.model.{Header, Uri}
import sttp.model.Uri.UriContext

import scala.concurrent.duration._

private[sdk] trait RolloutsClient[F[_]] {

  def getNamespaceView: F[Option[NamespaceViewRes]]

  def getFanoutFeatures: F[Seq[FeatureId]]

}

private[sdk] object RolloutsClient {

  class Live[F[_]](
    config:        ClientConfig,
    namespaceId:   NamespaceId,
    environmentId: EnvironmentId
  )(implicit monad: Monad[F], sttpBackend: SttpBackend[F, Any])
      extends RolloutsClient[F]
      with LazyLogging {

    /**
     * The path comes from config.path followed by the namespace and environment ids, and the
     * server is asked for active features only.
     */
    private val NamespaceServerUrl: Uri =
      uri"${config.endpoint}"
        .withWholePath(s"${config.path}/namespace/$namespaceId/environment/$environmentId")
        .withParams("active_features_only" -> "true")

    private val FanoutFeaturesServerUrl: Uri =
      uri"${config.endpoint}"
        .withWholePath("api/v2/features/overview")
        .withParams("namespace_id" -> namespaceId.toString(), "environment_id" -> environmentId.toString(), "tags" -> "fanout")

    /**
     * Sends the token as Basic authorization, gives up reading after 10 seconds and decodes the
     * body as JSON into a NamespaceViewRes.
     */
    private val NamespaceRequest = basicRequest
      .get(NamespaceServerUrl)
      .headers(Header.authorization("Basic", config.authorizationToken))
      .readTimeout(10.second)
      .response(asJson[NamespaceViewRes])

    /**
     * Reads raw bytes and parses them with jsoniter only on the success side; a malformed body
     * throws from readFromArray instead of yielding a Left.
     */
    private val FanoutFeaturesRequest = basicRequest
      .get(FanoutFeaturesServerUrl)
      .headers(Header.authorization("Basic", config.authorizationToken))
      .readTimeout(10.second)
      .response(asByteArray)
      .mapResponse(
        _.map(readFromArray[HttpProtocol.FeaturesOverview.Res](_))
      )

    override def getNamespaceView: F[Option[NamespaceViewRes]] = {
      NamespaceRequest
        .send(sttpBackend)
        .map { res =>
          res.body match {
            case Right(body) => Some(body)
            case Left(e) =>
              // A 204 has no body to decode, so it reaches this branch and gets the extra
              // not-found warning before the general one.
              if (res.code.code == 204) logger.warn(s"namespace id: $namespaceId is not found")
              logger.warn(s"Exception ${e.getMessage} while request to ${NamespaceServerUrl}")
              None
          }
        }
    }

    def getFanoutFeatures: F[Seq[FeatureId]] = {
      FanoutFeaturesRequest
        .send(sttpBackend)
        .map { res =>
          res.body match {
            // Keeps only the id of each overview item, in server order.
            case Right(body) => body.items.map(_.id)
            case Left(e) =>
              logger.warn(s"Failed to find fanout features: $e")
              Seq.empty
          }
        }
    }
  }

  /**
   * The backend is closed when the Resource is released. extend may wrap it, and it defaults to
   * identity.
   */
  def make[F[_]: Async](
    config:        ClientConfig,
    namespaceId:   NamespaceId,
    environmentId: EnvironmentId,
    extend:        SttpBackend[F, Any] => SttpBackend[F, Any] = identity[SttpBackend[F, Any]] _
  ): Resource[F, RolloutsClient[F]] = {
    Resource
      .make(AsyncHttpClientCatsBackend[F]())(_.close())
      .map(extend)
      .map(sttpBackend => new Live[F](config, namespaceId, environmentId)(implicitly, sttpBackend))
  }

  def makeKamonMetered[F[_]: Async](
    config:         ClientConfig,
    namespaceId:    NamespaceId,
    environmentId:  EnvironmentId,
    metricBuilding: MetricBuilding
  ): Resource[F, RolloutsClient[F]] = {
    // Reuses make with the backend wrapped by KamonBackend so that requests are metered through
    // the given MetricBuilding.
    make[F](config, namespaceId, environmentId, KamonBackend(metricBuilding)(_))
  }
}
