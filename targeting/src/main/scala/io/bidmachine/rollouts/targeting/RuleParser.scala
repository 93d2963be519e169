/*
 * Turns rule text into a list of Rule values. fastparse must consume the whole input, then the
 * rules are validated against the attribute info provider. A failure at either stage comes back as
 * one Left string.
 */
package io.bidmachine.rollouts.targeting

import cats.data.NonEmptyList
import cats.implicits._
import fastparse.Parsed
import io.bidmachine.rollouts.targeting.ast.Rule
import io.bidmachine.rollouts.targeting.validation.{ AttrInfoProvider, validate }

object RuleParser {

  def parse(attrInfoProvider: AttrInfoProvider)(input: String): Either[String, List[Rule]] = {
    // Empty input yields no rules and skips both parsing and validation.
    if (input.isEmpty) Right(List.empty)
    else parseInput(input).flatMap(validate(attrInfoProvider)(_).toEither.leftMap(failure))
  }

  def parseInput(input: String): Either[String, List[Rule]] = {
    fastparse.parse(input, parser.expr.rules(_), true) match {
      case Parsed.Success(rules, _) => Right(rules)
      case failure: Parsed.Failure => Left(s"${failure.longMsg} at ${failure.index}")
    }
  }

  private def failure(nel: NonEmptyList[String]): String = nel.toList.mkString(";")
}
