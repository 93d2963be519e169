package io.bidmachine.rollouts.targeting

import cats.data.{Validated, ValidatedNel}
import cats.implicits._
import higherkindness.droste.{Algebra, Coalgebra, scheme}
import io.bidmachine.rollouts.targeting.ast.{Attr, Op, Rule, Value}
import io.bidmachine.rollouts.targeting.ast.Value._

package object validation {
  type AttrInfoProvider = Attr => Option[AttrInfo]

  type ValidatedRules = ValidatedNel[String, List[Rule]]
  /**
   * Left ends the unfold with a finished result, while Right carries the next level of rules to
   * check.
   */
  type PathF[A]       = Either[ValidatedRules, A]

  /**
    * Validates given rule set with given attribute info provider
    */
  def validate(attrInfoProvider: AttrInfoProvider): List[Rule] => ValidatedRules = { rules =>
    // On success the input rules are returned unchanged and only the errors are kept.
    validator(attrInfoProvider)(rules).map(_ => rules)
  }

  private def validator(attrInfoProvider: AttrInfoProvider): List[Rule] => ValidatedRules =
    // The rules are checked one tree level at a time, and each level's children form the next
    // level. The first invalid level stops the descent, so deeper rules are never reported.
    scheme.hylo(collapse, build(attrInfoProvider))

  private def collapse: Algebra[PathF, ValidatedRules] = Algebra {
    // Both sides already hold the final result, since Right's content comes from the deeper
    // levels.
    case Left(acc) => acc
    case Right(acc) => acc
  }

  private def build(attrInfoProvider: AttrInfoProvider): Coalgebra[PathF, List[Rule]] = Coalgebra {
    case Nil   => Left(Nil.validNel) // stop at empty rules
    case rules => {
      // Traversing into ValidatedNel gathers the errors of every rule in the same level, not just
      // the first.
      rules.traverse(validateRule(attrInfoProvider, _).toValidatedNel) match {
        case Validated.Valid(rs)            => Right(rs.flatMap(_.children)) // continue
        case inv @ Validated.Invalid(_) => Left(inv) // stop on invalid rules
      }
    }
  }

  /** Defines what [[Op]]s are allowed between different combinations of [[AttributeType]]
    * and [[Value]] */
  private val allowedOps: (AttributeType, Value) => Set[Op] = {
    import AttributeType._
    import Op._

    (_: AttributeType, _: Value) match {
      // Only the first matching case applies, so operator sets are never merged across cases.
      case (Numeric, _: NumericValue)                                                             => comparisonOps // numeric attribute supports comparison operators against single numeric value
      case (Version, _: StringValue)                                                              => comparisonOps // version attribute supports comparison operators against single string value

      case (Numeric | String | Version, _: ArrayValue)                                            => setOps        // numeric, string and version attributes support set operators against array of values

      case (Array, _: ArrayValue)                                                                 => containsOps   // array attribute supports array operators against array of values
      case (Array, _: StringValue)                                                                => containsOps   // array attribute supports array operators against single string value
      case (Array, _: NumericValue)                                                               => containsOps   // array attribute supports array operators against single numeric value

      case (String | Version, _: StringValue)                                                     => equalityOps   // string and version attributes support equality operators against single string value
      case (Numeric, _: NumericValue)                                                             => equalityOps   // numeric attribute supports equality operators against single numeric value
      case (Bool, _: BoolValue)                                                                   => equalityOps   // boolean attribute supports equality operators against single boolean value
      case (Array, _: ArrayValue)                                                                 => equalityOps   // array attribute supports equality operators against array of values

      // Any known attribute type may be compared against NoneValue with equality operators.
      case (String | Version | Numeric | Array | Bool, NoneValue)                                 => equalityOps   // any attribute supports equality operators against NoneValue

      case _                                                                                      => Set.empty     // no other combinations are supported
    }
  }

  private def validateRule(attrInfoProvider: AttrInfoProvider, rule: Rule): Either[String, Rule] = {
    def validateOp(tpe: AttributeType): Either[String, Unit] =
      Either.cond(
        allowedOps(tpe, rule.value).contains(rule.op),
        (),
        s"Operator ${rule.op} does not accepts values of type ${rule.value} for attribute ${rule.attr.id} of type $tpe",
      )

    def validateValues(allowedValues: Set[Value]): Either[String, Unit] =
      Either.cond(
        allowedValues.isEmpty || (
          rule.value match {
            // Bool and None values bypass the allowed-value list.
            case _: BoolValue | NoneValue => true
            // NoneValue elements are ignored, so an array holding an allowed value and NoneValue
            // passes.
            case v: ArrayValue            => (v.value.filterNot(_ == NoneValue)).forall(allowedValues.contains)
            case singular                 => allowedValues.contains(singular)
          }
        ),
        (),
        s"Attribute ${rule.attr.id} value ${rule.value.print} is not one of [${allowedValues.map(_.print).mkString(", ")}]",
      )

    for {
      // Each rule reports only its first error, because Either stops at the first Left.
      attrInfo <- attrInfoProvider(rule.attr).toRight(s"Unknown attribute ${rule.attr}")
      _ <- validateOp(attrInfo.tpe)
      _ <- validateValues(attrInfo.allowedValues)
    } yield rule
  }

}
