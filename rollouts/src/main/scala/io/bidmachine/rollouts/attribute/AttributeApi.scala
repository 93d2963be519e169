/*
 * Exposes attribute reads and writes as a Caliban GraphQL API over AttributeService, with one
 * query listing a namespace's attributes and one mutation replacing them. Function-typed case
 * class fields become GraphQL fields whose arguments come from the argument case class.
 */
package io.bidmachine.rollouts.attribute

import caliban.GraphQL.graphQL
import caliban.schema.GenericSchema
import caliban.{GraphQL, RootResolver}
import io.bidmachine.rollouts.attribute.AttributeService.AttributeService
import io.bidmachine.rollouts.common.schema.RefinedSchema
import io.bidmachine.rollouts.model.{Attribute, NamespaceId}
import zio.URIO
import zio.query.RQuery

object AttributeApi {

  /**
   * Importing these members below puts in scope the implicit schemas the case classes need.
   */
  object schema extends GenericSchema[AttributeService] with RefinedSchema

  import schema._

  // Queries

  case class FindAttributesArgs(namespaceId: NamespaceId)
  case class CreateAttributesArg(namespaceId: NamespaceId, attributes: List[Attribute])

  case class Queries(
    attributes: FindAttributesArgs => RQuery[AttributeService, List[Attribute]]
  )

  private val queries = Queries(
    attributes = args => AttributeQueries.attributes(args.namespaceId)
  )

  // Mutations
  case class Mutations(
    deleteAndCreateAll: CreateAttributesArg => URIO[AttributeService, Unit]
  )

  private val mutations = Mutations(
    deleteAndCreateAll =
      args => AttributeService.deleteAndCreateAll(args.namespaceId, args.attributes)
  )

  /**
   * The root resolver has no subscription type.
   */
  val api: GraphQL[AttributeService] = graphQL(
    RootResolver(queries, mutations)
  )
}
