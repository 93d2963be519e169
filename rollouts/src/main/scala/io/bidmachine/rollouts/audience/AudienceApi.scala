/*
 * Exposes audience reads and writes as a Caliban GraphQL API whose environment needs the
 * attribute, audience and rule services. Queries delegate to AudienceQueries. Create and update
 * first load the namespace's attributes and parse the raw rules into a domain Audience, and only
 * then call the audience service. Delete goes straight to the service. The API has no
 * subscriptions: the Unit subscription schema is passed in their place.
 */
package io.bidmachine.rollouts.audience

import caliban.schema.{GenericSchema, SubscriptionSchema}
import caliban.{GraphQL, RootResolver}
import io.bidmachine.rollouts.attribute.AttributeService.AttributeService
import io.bidmachine.rollouts.audience.AudienceService.AudienceService
import io.bidmachine.rollouts.model.{Audience, AudienceId, NamespaceId}
import io.bidmachine.rollouts.rule.RuleService.RuleService
import io.bidmachine.rollouts.attribute.AttributeService
import io.bidmachine.rollouts.common.models.{RolloutsException, ValidationException}
import io.bidmachine.rollouts.common.schema.RefinedSchema
import io.bidmachine.rollouts.rule.RuleService
import zio.ZIO
import zio.query.URQuery

object AudienceApi {

  /**
   * Mixing in RefinedSchema and importing schema._ below puts the implicit schemas for the
   * argument and resolver types in scope for the graphQL call.
   */
  object schema extends GenericSchema[AttributeService with AudienceService with RuleService] with RefinedSchema

  import AudienceService._
  import schema._

  /**
   * Create and update both take this argument; the rules in audience stay unparsed until
   * mapAudienceRawToDomain runs.
   */
  case class UpsertAudienceArg(namespaceId: NamespaceId, audience: AudienceRaw)

  case class DeleteAudienceArg(namespaceId: NamespaceId, audienceId: AudienceId)

  case class FindAudienceArg(namespaceId: NamespaceId, audienceId: AudienceId)

  case class FindAudiencesArg(namespaceId: NamespaceId)

  case class Queries(
      audience:  FindAudienceArg  => URQuery[AudienceService, Option[AudienceRaw]],
      audiences: FindAudiencesArg => URQuery[AudienceService, List[AudienceRaw]]
  )

  case class Mutations(
      createAudience: UpsertAudienceArg  => ZIO[AttributeService with AudienceService with RuleService, RolloutsException, Unit],
      deleteAudience: DeleteAudienceArg => ZIO[AudienceService, RolloutsException, Unit],
      updateAudience: UpsertAudienceArg  => ZIO[AttributeService with AudienceService with RuleService, RolloutsException, Unit]
  )

  /**
   * These are URQuery values, so their type gives them no error channel, unlike the mutations.
   */
  private val queries = Queries(
    audience = args => AudienceQueries.getAudienceQuery(args.namespaceId, args.audienceId),
    audiences = args => AudienceQueries.getAudiencesByNamespaceIdQuery(args.namespaceId)
  )

  private val mutations = Mutations(
    createAudience = args => mapAudienceRawToDomain(args).flatMap(create(args.namespaceId, _)),
    deleteAudience = args => delete(args.namespaceId, args.audienceId),
    updateAudience = args => mapAudienceRawToDomain(args).flatMap(update(args.namespaceId, _))
  )

  // Parses the raw rules against the attributes of the namespace
  private def mapAudienceRawToDomain(arg: UpsertAudienceArg) =
    for {
      attributes <- AttributeService.findAll(arg.namespaceId)
      // Parse errors become ValidationException so the mutation's error type stays
      // RolloutsException; if either step fails, create or update is never called.
      rules      <- RuleService.parse(attributes, arg.audience.rules).mapError(e => ValidationException(e.message))
    } yield Audience(arg.audience.id, rules)

  val api: GraphQL[AttributeService with AudienceService with RuleService] =
    // Only the subscription schema is passed explicitly; each implicitly argument is resolved from
    // the imported schema.
    GraphQL.graphQL[AttributeService with AudienceService with RuleService, Queries, Mutations, Unit](RootResolver(queries, mutations))(
      SubscriptionSchema.unitSubscriptionSchema,
      implicitly,
      implicitly,
      implicitly
    )

}
