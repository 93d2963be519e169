/*
 * Exposes features over GraphQL. Queries hand off to FeatureQueries. Create, update and
 * updateExperiments first read the namespace's environment ids, validate the input against them,
 * and write through FeatureService only once validation passes. Validation errors are joined into
 * one ValidationException.
 */
package io.bidmachine.rollouts.feature

import caliban.GraphQL.graphQL
import caliban.{GraphQL, RootResolver}
import caliban.schema.GenericSchema
import cats.data.NonEmptyList
import cats.syntax.all._
import io.bidmachine.rollouts.common.models.{KeyNotFound, RolloutsException, ValidationException}
import io.bidmachine.rollouts.common.schema.RefinedSchema
import io.bidmachine.rollouts.environment.EnvironmentService
import io.bidmachine.rollouts.environment.EnvironmentService.EnvironmentService
import io.bidmachine.rollouts.feature.FeatureQueries._
import io.bidmachine.rollouts.feature.FeatureService.FeatureService
import io.bidmachine.rollouts.model.{EnvironmentId, Experiment, Feature, NamespaceId}
import zio.{IO, URIO, ZIO}
import zio.query.RQuery

object FeatureApi {

  import FeatureApiArgs._

  /**
   * The mutations read the namespace's environments to validate the input, so the schema's
   * environment holds EnvironmentService next to FeatureService.
   */
  object schema extends GenericSchema[FeatureService with EnvironmentService] with RefinedSchema
  import schema._

  /**
   * Each field becomes a GraphQL query named after it, and the fields of its argument case class
   * become the query's arguments.
   */
  case class Queries(
      features: FindFeaturesArgs => RQuery[FeatureService, List[Feature]],
      feature: FindFeatureArgs => RQuery[FeatureService, Option[Feature]],
      experiments: FindExperimentsArgs => RQuery[FeatureService, List[Experiment]]
  )

  /**
   * Invalid input fails with ValidationException before anything is written; create fails with
   * KeyAlreadyExists and the updates with KeyNotFound.
   */
  case class Mutations(
      createFeature: UpsertFeatureArg => ZIO[FeatureService with EnvironmentService, RolloutsException, Unit],
      updateFeature: UpsertFeatureArg => ZIO[FeatureService with EnvironmentService, RolloutsException, Unit],
      updateExperiments: UpsertExperimentsArg => ZIO[FeatureService with EnvironmentService, RolloutsException, Unit],
      deleteFeature: FindFeatureArgs => URIO[FeatureService, Unit]
  )

  private val queries = Queries(
    features = args => getFeaturesByNamespaceIdQuery(args.namespaceId),
    feature = args => getFeatureQuery(args.namespaceId, args.featureId),
    experiments = args => getExperimentsQuery(args.namespaceId, args.featureId)
  )

  /**
   * Create and update share one validation path and differ only in the FeatureService call they
   * end with.
   */
  private val mutations = Mutations(
    createFeature = args => mapFeatureInputToDomain(args).flatMap(FeatureService.create(args.namespaceId, _)),
    updateFeature = args => mapFeatureInputToDomain(args).flatMap(FeatureService.update(args.namespaceId, _)),
    updateExperiments = args =>
      for {
        // Read first because validating the experiments needs the namespace's environment ids.
        ids         <- environmentIds(args.namespaceId)
        // The stored feature supplies the defaults the experiments are checked against. A missing
        // feature fails with KeyNotFound, on the key LiveFeatureService.mkKey builds, before any
        // validation.
        feature     <- FeatureService.findBy(args.namespaceId, args.featureId)
                         .someOrFail(KeyNotFound(LiveFeatureService.mkKey(args.namespaceId, args.featureId)))
        // Traversing validated results gathers the errors of every experiment rather than stopping
        // at the first; only then is the result turned back into an Either.
        experiments <- validated(args.experiments.traverse(_.toDomain(ids, feature.defaults).toValidated).toEither)
        _           <- FeatureService.updateExperiments(args.namespaceId, args.featureId, experiments)
      } yield (),
    deleteFeature = args => FeatureService.delete(args.namespaceId, args.featureId)
  )

  // Validates the input against the environments of the namespace
  private def mapFeatureInputToDomain(arg: UpsertFeatureArg) =
    environmentIds(arg.namespaceId).flatMap(ids => validated(arg.feature.toDomain(ids)))

  /**
   * Cannot fail, by its type.
   */
  private def environmentIds(namespaceId: NamespaceId): URIO[EnvironmentService, List[EnvironmentId]] =
    EnvironmentService.findBy(namespaceId).map(_.map(_.id))

  // The input's error list becomes one ValidationException, whose message the error handler shows.
  private def validated[A](result: Either[NonEmptyList[String], A]): IO[ValidationException, A] =
    // Errors ["no env", "bad traffic"] become one exception with the message "no env; bad
    // traffic".
    ZIO.fromEither(result).mapError(errors => ValidationException(errors.toList.mkString("; ")))

  /**
   * One root resolver holds the queries and mutations; there are no subscriptions.
   */
  val api: GraphQL[FeatureService with EnvironmentService] = graphQL(RootResolver(queries, mutations))

}
