/*
 * Serves environment lookups and changes as a Caliban GraphQL API whose effects need an
 * EnvironmentService. Query fields delegate to EnvironmentQueries as ZQuery values, mutation
 * fields call EnvironmentService directly, and both records feed one root resolver.
 */
package io.bidmachine.rollouts.environment

import caliban.GraphQL.graphQL
import caliban.{GraphQL, RootResolver}
import caliban.schema.GenericSchema
import io.bidmachine.rollouts.common.models.{KeyAlreadyExists, KeyNotFound}
import io.bidmachine.rollouts.common.schema.RefinedSchema
import io.bidmachine.rollouts.environment.EnvironmentQueries._
import io.bidmachine.rollouts.environment.EnvironmentService.EnvironmentService
import io.bidmachine.rollouts.model.{Environment, EnvironmentId, NamespaceId}
import zio.{URIO, ZIO}
import zio.query.URQuery

object EnvironmentApi {

  /**
   * Fixing the environment to EnvironmentService and mixing in RefinedSchema lets the model ids
   * get schemas; the import below must stay in scope for derivation.
   */
  object schema extends GenericSchema[EnvironmentService] with RefinedSchema
  import schema._

  case class DeleteEnvironmentArg(namespaceId: NamespaceId, environmentId: EnvironmentId)
  case class FindEnvironmentArg(namespaceId: NamespaceId, environmentId: EnvironmentId)
  case class FindEnvironmentsArg(namespaceId: NamespaceId)
  case class UpsertEnvironmentArg(namespaceId: NamespaceId, environment: Environment)

  /**
   * Field names become GraphQL field names, and each argument case class's fields become that
   * field's arguments.
   */
  case class Queries(
      environment: FindEnvironmentArg => URQuery[EnvironmentService, Option[Environment]],
      environments: FindEnvironmentsArg => URQuery[EnvironmentService, List[Environment]]
  )

  /**
   * Only create and update carry typed failures (KeyAlreadyExists, KeyNotFound); delete cannot
   * fail in its type.
   */
  case class Mutations(
      createEnvironment: UpsertEnvironmentArg => ZIO[EnvironmentService, KeyAlreadyExists, Unit],
      deleteEnvironment: DeleteEnvironmentArg => URIO[EnvironmentService, Unit],
      updateEnvironment: UpsertEnvironmentArg => ZIO[EnvironmentService, KeyNotFound, Unit]
  )

  private val queries: Queries = Queries(
      arg => getEnvironmentQuery(arg.namespaceId, arg.environmentId),
      arg => getEnvironmentsByNamespaceIdQuery(arg.namespaceId)
  )

  /**
   * Create and update share UpsertEnvironmentArg, so both take the whole Environment value.
   */
  private val mutations: Mutations = Mutations(
      arg => EnvironmentService.create(arg.namespaceId, arg.environment),
      arg => EnvironmentService.delete(arg.namespaceId, arg.environmentId),
      arg => EnvironmentService.update(arg.namespaceId, arg.environment)
  )

  // schemas and argument builders are derived through the imported schema implicits
  val api: GraphQL[EnvironmentService] = graphQL(RootResolver(queries, mutations))

}
