/*
 * Builds the Caliban GraphQL API for namespaces. The Queries and Mutations records hold resolver
 * functions from argument types to ZQuery or ZIO effects, filled by calls into NamespaceQueries
 * and NamespaceService. RootResolver wraps both records, and graphQL derives their schema through
 * the implicits imported from the schema object.
 */
package io.bidmachine.rollouts.namespace

import caliban.GraphQL.graphQL
import caliban.{GraphQL, RootResolver}
import caliban.schema.GenericSchema
import io.bidmachine.rollouts.attribute.AttributeService.AttributeService
import io.bidmachine.rollouts.audience.AudienceService.AudienceService
import io.bidmachine.rollouts.common.models.KeyAlreadyExists
import io.bidmachine.rollouts.common.schema.RefinedSchema
import io.bidmachine.rollouts.environment.EnvironmentService.EnvironmentService
import io.bidmachine.rollouts.feature.FeatureService.FeatureService
import io.bidmachine.rollouts.namespace.NamespaceService.NamespaceService
import zio.{Has, ZIO}
import zio.query.ZQuery

object NamespaceApi {

  import NamespaceApiArgs._

  /**
   * namespace returns an Option, so an unknown id resolves to null rather than an error;
   * namespaces takes no arguments because it is a plain query value.
   */
  case class Queries(
    namespace: NamespaceIdArg => ZQuery[NamespaceService, Nothing, Option[NamespaceView]],
    namespaces: ZQuery[NamespaceService, Nothing, List[NamespaceView]]
  )

  /**
   * Only createNamespace can fail, with KeyAlreadyExists; deletion has no error channel.
   */
  case class Mutations(
    createNamespace: CreateNamespaceArg => ZIO[NamespaceService, KeyAlreadyExists, Unit],
    deleteNamespace: NamespaceIdArg => ZIO[NamespaceService, Nothing, Unit]
  )

  /**
   * Schemas are derived for the Has[NamespaceService.Service] environment together with the
   * services that the view's nested queries run in; the RefinedSchema mixin supplies schemas for
   * refined argument types.
   */
  object schema extends GenericSchema[Has[NamespaceService.Service] with EnvironmentService with FeatureService with AudienceService with AttributeService] with RefinedSchema

  import schema._

  /**
   * Each resolver unwraps the id field from its argument before delegating.
   */
  private val queries = Queries(
    namespace = args => NamespaceQueries.namespaceByIdQuery(args.id),
    namespaces = NamespaceQueries.namespacesQuery
  )

  /**
   * Both mutations return Unit, so clients receive no created or deleted data back.
   */
  private val mutations = Mutations(
    createNamespace = args => NamespaceService.create(args.namespace),
    deleteNamespace = args => NamespaceService.delete(args.id)
  )

  /**
   * This environment type must match the schema object's type parameter for the derived schemas to
   * apply.
   */
  val api: GraphQL[Has[NamespaceService.Service] with EnvironmentService with FeatureService with AudienceService with AttributeService] =
    graphQL(RootResolver(queries, mutations))

}
