/*
 * Turns rule text into validated rules in two stages: a fastparse grammar builds the syntax tree,
 * then each rule is type-checked against the given attributes. Syntax or validation errors come
 * back as a ValidationException. The logic lives in a ZIO layer, and the accessor at the bottom
 * runs it from the environment.
 */
package io.bidmachine.rollouts.rule

import cats.data.NonEmptyList
import cats.implicits._
import fastparse._
import io.bidmachine.rollouts.common.models.ValidationException
import io.bidmachine.rollouts.model.Attribute
import io.bidmachine.rollouts.model.attributeTyper
import io.bidmachine.rollouts.targeting.ast.Rule
import io.bidmachine.rollouts.targeting.parser.expr
import io.bidmachine.rollouts.targeting.validation.validate
import zio.{ULayer, ZIO, ZLayer}

object RuleService {

  type RuleService = zio.Has[Service]

  trait Service {
    def parse(attributes: List[Attribute], input: String): Either[ValidationException, List[Rule]]
  }

  val live: ULayer[RuleService] = ZLayer.succeed {
    new Service {

      // Validation runs only after a successful parse, so a syntax error is returned alone and
      // never combined with type errors.
      override def parse(attributes: List[Attribute], input: String): Either[ValidationException, List[Rule]] = {
        parse(input).flatMap { rules =>
          validate(attributeTyper(attributes))(rules)
            .toEither
            .leftMap(nel => failure(nel))
        }
      }

      private def parse(input: String): Either[ValidationException, List[Rule]] = {
        // With verboseFailures enabled, longMsg lists what was expected; the failing offset is
        // appended, giving text ending in "at 7".
        fastparse.parse(input, expr.rules(_), verboseFailures = true) match {
          case Parsed.Success(rules, _)     => Right(rules)
          case f: Parsed.Failure => Left(ValidationException(s"${f.longMsg} at ${f.index}"))
        }
      }

      // Joins all validation errors into a single exception
      private def failure(nel: NonEmptyList[String]): ValidationException =
        // Two errors, "x" and "y", become the single message "x;y".
        ValidationException(nel.toList.mkString(";"))
    }
  }

  def parse(attributes: List[Attribute], input: String): ZIO[RuleService, ValidationException, List[Rule]] =
    // absolve moves a Left into the ZIO error channel and a Right into the success value.
    zio.ZIO.access[RuleService](_.get.parse(attributes, input)).absolve

}
