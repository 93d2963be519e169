/*
 * Defines the environment type that bundles the five domain services, and a wrapper that
 * post-processes each response from a Caliban GraphQL interpreter. The wrapper runs the request
 * first, then passes each error through handleError. handleError logs the error and, for rollouts
 * exceptions, replaces its message with the exception's own text so clients see it. The wrapped
 * interpreter needs the same environment as the original, which must include Logging.
 */
package io.bidmachine

import caliban.{CalibanError, GraphQLInterpreter}
import io.bidmachine.rollouts.common.models._
import io.bidmachine.rollouts.attribute.AttributeService.AttributeService
import io.bidmachine.rollouts.audience.AudienceService.AudienceService
import io.bidmachine.rollouts.environment.EnvironmentService.EnvironmentService
import io.bidmachine.rollouts.feature.FeatureService.FeatureService
import io.bidmachine.rollouts.namespace.NamespaceService.NamespaceService
import zio.{UIO, ZIO}
import zio.logging.{Logger, Logging}

package object rollouts {
  /**
   * This is the environment that getNamespaceView in RolloutsService requires.
   */
  type DomainServices = NamespaceService
    with FeatureService
    with EnvironmentService
    with AudienceService
    with AttributeService

  def withErrorHandler[R <: Logging](
      interpreter: GraphQLInterpreter[R, CalibanError]
  ): GraphQLInterpreter[R, CalibanError] = {
    interpreter.wrapExecutionWith { responseF =>
      for {
        logger       <- ZIO.access[Logging](_.get)
        response     <- responseF
        // ZIO.foreach keeps the errors in their original order. handleError cannot fail, so
        // logging never replaces the response.
        mappedErrors <- ZIO.foreach(response.errors)(handleError(_, logger))
      } yield response.copy(errors = mappedErrors)
    }
  }

  // Logs the error; domain exceptions replace the error message with their own
  private def handleError(error: CalibanError, logger: Logger[String]): UIO[CalibanError] =
    error match {
      case e @ CalibanError.ExecutionError(_, _, _, Some(rolloutsError: RolloutsException), _) =>
        rolloutsError match {
          case ValidationException(message) =>
            logger.throwable(message, rolloutsError) *>
              UIO(e.copy(msg = message))
          case KeyAlreadyExists(message) =>
            logger.throwable(message, rolloutsError) *>
              UIO(e.copy(msg = message))
          case KeyNotFound(key) =>
            logger.throwable(key, rolloutsError) *>
              UIO(e.copy(msg = key))
        }
      // Any other execution error keeps its message unchanged. It is logged with its cause when
      // one is attached.
      case e @ CalibanError.ExecutionError(_, _, _, other, _) =>
        other.fold(logger.error(e.msg))(logger.throwable(e.msg, _)) *>
          UIO(e)
      case e: CalibanError.ParsingError =>
        e.innerThrowable.fold(logger.error(e.msg))(logger.throwable(e.msg, _)) *>
          UIO(e)
      case e: CalibanError.ValidationError =>
        logger.error(s"Caliban validation error: ${e.msg}") *>
          UIO(e)
    }

}
