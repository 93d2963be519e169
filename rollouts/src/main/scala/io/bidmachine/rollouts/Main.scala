/*
 * Starts the server. It loads the config and builds logging, the etcd repository and every domain
 * service as one layer. It then merges the GraphQL APIs into one interpreter and serves it, with
 * the namespace-view route, through Blaze on the configured port.
 */
package io.bidmachine.rollouts

import caliban.{CalibanError, GraphQL, GraphQLInterpreter, GraphQLRequest}
import cats.syntax.semigroupk._
import io.bidmachine.rollouts.attribute.{AttributeApi, AttributeService}
import io.bidmachine.rollouts.audience.{AudienceApi, AudienceService}
import io.bidmachine.rollouts.config.{AppConfig, EtcdConfig}
import io.bidmachine.rollouts.environment.{EnvironmentApi, EnvironmentService}
import io.bidmachine.rollouts.feature.{FeatureApi, FeatureService}
import io.bidmachine.rollouts.namespace.{NamespaceApi, NamespaceService}
import io.bidmachine.rollouts.pb.etcdserverpb.rpc.ZioRpc.KVClient
import io.bidmachine.rollouts.rule.RuleService
import io.bidmachine.rollouts.rule.RuleService.RuleService
import io.bidmachine.rollouts.storage.etcd.EtcdRepo
import io.circe.syntax._
import io.grpc.ManagedChannelBuilder
import org.http4s.{HttpApp, HttpRoutes}
import org.http4s.circe._
import org.http4s.dsl.Http4sDsl
import org.http4s.implicits._
import org.http4s.server.blaze.BlazeServerBuilder
import scalapb.zio_grpc.ZManagedChannel
import zio._
import zio.interop.catz._
import zio.interop.catz.implicits._
import zio.logging.Logging

/**
 * The server: GraphQL at POST /api/graphql and the namespace view at GET /namespace/{id}, over
 * the services that store in etcd.
 */
object Main extends App {

  type AppEnv     = DomainServices with RuleService with Logging
  type AppTask[A] = RIO[AppEnv, A]

  /**
   * The etcd repository over a plaintext gRPC channel to the configured endpoint.
   */
  def etcdRepo(etcd: EtcdConfig): TaskLayer[EtcdRepo.EtcdRepo] =
    // The gRPC KV client over the plaintext channel feeds EtcdRepo.live.
    KVClient.live[Any, Any](ZManagedChannel(ManagedChannelBuilder.forTarget(etcd.endpoint).usePlaintext())) >>> EtcdRepo.live

  /**
   * Logging, the etcd repository, and every service built on them.
   */
  def layer(etcd: EtcdConfig): ZLayer[ZEnv, Throwable, AppEnv] =
    ((Logging.console() ++ etcdRepo(etcd)) >+> (NamespaceService.live ++ FeatureService.live ++ EnvironmentService.live ++
      AudienceService.live ++ AttributeService.live)) ++ RuleService.live

  /**
   * |+| merges the five schemas, so one GraphQL endpoint exposes all their queries and mutations;
   * each API's narrower environment fits inside AppEnv.
   */
  val api: GraphQL[AppEnv] = NamespaceApi.api |+| EnvironmentApi.api |+| AttributeApi.api |+| AudienceApi.api |+| FeatureApi.api

  /**
   * GraphQL and the REST routes, answering 404 to any other request.
   */
  val httpApp: RIO[AppEnv, HttpApp[AppTask]] =
    for {
      // Building the interpreter checks the merged schema and fails the effect if the schema is
      // invalid.
      interpreter <- api.interpreter
      // The captured runtime lets the http4s routes run AppEnv effects.
      runtime     <- ZIO.runtime[AppEnv]
    } yield routes(withErrorHandler(interpreter))(runtime)

  private def routes(interpreter: GraphQLInterpreter[AppEnv, CalibanError])(implicit runtime: Runtime[AppEnv]): HttpApp[AppTask] = {
    val dsl = Http4sDsl[AppTask]
    import dsl._
    // The body is read as JSON into a GraphQLRequest and executed, and the response is serialized
    // with circe under 200.
    val graphQL = HttpRoutes.of[AppTask] { case request @ POST -> Root / "api" / "graphql" =>
      request
        .as[GraphQLRequest](implicitly, jsonOf[AppTask, GraphQLRequest])
        .flatMap(interpreter.executeRequest(_))
        .flatMap(response => Ok(response.asJson))
    }
    (graphQL <+> ApiRoutes[AppTask](RolloutsService.getNamespaceView).api).orNotFound
  }

  /**
   * The layer is provided around both the interpreter and the running server. The services are
   * therefore built once and shared by every request until the server stops.
   */
  def serve(config: AppConfig): RIO[ZEnv, Unit] =
    httpApp.flatMap { app =>
      ZIO.runtime[AppEnv].flatMap { implicit runtime =>
        // Blaze runs on the ZIO runtime's executor and binds all interfaces; draining the serve
        // stream keeps the effect running for as long as the server lives.
        BlazeServerBuilder[AppTask](runtime.platform.executor.asEC)
          .bindHttp(config.port, "0.0.0.0")
          .withHttpApp(app)
          .serve
          .compile
          .drain
      }
    }.provideSomeLayer[ZEnv](layer(config.etcd))

  override def run(args: List[String]): URIO[ZEnv, ExitCode] =
    // Wrapped in Task, so a config load that throws becomes a failure, and exitCode turns any
    // failure into a failing exit code.
    Task(AppConfig.load).flatMap(serve).exitCode
}
