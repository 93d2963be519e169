/*
 * Turns targeting rules into predicates that test one attribute value and return a Matching: Right
 * with a boolean when the value can be judged, Left with a message when it cannot. fromRule asks
 * the AttrInfoProvider for the attribute's type, then picks a factory by the triple of type,
 * operator and right-hand value. Each factory captures the rule's constant once, precomputing a
 * set or a parsed version where useful, and returns a RulePred whose closure runs on each call.
 * Rules that cannot be built become a FailedPred, so the problem appears as Left at evaluation
 * time rather than as an exception.
 */
package io.bidmachine.rollouts.targeting.matching

import io.bidmachine.rollouts.targeting.ast.Value.{ ArrayValue, BoolValue, NoneValue, NumericValue, StringValue }
import io.bidmachine.rollouts.targeting.ast.*
import io.bidmachine.rollouts.targeting.validation.{ AttrInfoProvider, AttributeType }
import org.apache.maven.artifact.versioning.ComparableVersion

sealed trait Predicate {
  def apply(value: Value): Matching
}

object Predicate {

  import Matching.*

  /**
   * Keeps the operator and constant next to the closure so predicates print as "P(_ op value)" and
   * can be taken apart with the RulePred extractor.
   */
  abstract class RulePred(val op: Op, val value: Value) extends Predicate {
    override def toString: String = s"P(_ $op $value)"
  }

  object RulePred {
    /**
     * op and value here are only metadata; the function f alone decides the result.
     */
    def apply(op: Op, value: Value)(f: Value => Matching): RulePred =
      new RulePred(op, value) {
        override def apply(v1: Value): Matching = f(v1)
      }

    /**
     * Always returns Some, so a RulePred(op, value) pattern matches every RulePred however it was
     * built.
     */
    def unapply(rp: RulePred): Option[(Op, Value)] = Some((rp.op, rp.value))
  }

  abstract class ConstPred(matching: Matching) extends Predicate {
    override def apply(v1: Value): Matching = matching
  }

  case object TruePred extends Predicate {
    override def apply(v1: Value): Matching = RTrue
  }

  case object FalsePred extends Predicate {
    override def apply(v1: Value): Right[Nothing, Boolean] = Right(false)
  }

  /**
   * Yields Left(message) for every input; fromRule returns it for rules it cannot build.
   */
  case class FailedPred(message: String) extends ConstPred(Left(message))

  /**
   * For Eq and NotEq, a missing attribute (NoneValue) is a definite answer rather than an error:
   * Eq gives false and NotEq gives true, while any other value type gives Left.
   */
  def strEq(str: StringValue): RulePred = RulePred(Op.Eq, str) {
    case StringValue(s) => Right(s == str.value)
    case NoneValue      => Right(false)
    case v              => Left(s"$v is not a String")
  }

  def strNotEq(str: StringValue): RulePred = RulePred(Op.NotEq, str) {
    case StringValue(s) => Right(s != str.value)
    case NoneValue      => Right(true)
    case v              => Left(s"$v is not a String")
  }

  def boolEq(bool: BoolValue): RulePred = RulePred(Op.Eq, bool) {
    case v: BoolValue => Right(v.value == bool.value)
    case NoneValue    => Right(false)
    case v            => Left(s"$v is not a Bool")
  }

  def boolNotEq(bool: BoolValue): RulePred = RulePred(Op.NotEq, bool) {
    case v: BoolValue => Right(v.value != bool.value)
    case NoneValue    => Right(true)
    case v            => Left(s"$v is not a Bool")
  }

  def numEq(num: NumericValue): RulePred = RulePred(Op.Eq, num) {
    case NumericValue(n) => Right(n == num.value)
    case NoneValue       => Right(false)
    case v               => Left(s"$v is not a Numeric")
  }

  def numNotEq(num: NumericValue): RulePred = RulePred(Op.NotEq, num) {
    case NumericValue(n) => Right(n != num.value)
    case NoneValue       => Right(true)
    case v               => Left(s"$v is not a Numeric")
  }

  /**
   * The rule's version is parsed once here, and the attribute's version is parsed on each call.
   * ComparableVersion compares segment by segment, so "1.10" is greater than "1.9", unlike a plain
   * string comparison.
   */
  def verEq(ver: StringValue): RulePred = {
    val version = new ComparableVersion(ver.value)
    RulePred(Op.Eq, ver) {
      case StringValue(v) => Right(new ComparableVersion(v).compareTo(version) == 0)
      case NoneValue      => Right(false)
      case v              => Left(s"$v is not a String")
    }
  }

  def verNotEq(ver: StringValue): RulePred = {
    val version = new ComparableVersion(ver.value)
    RulePred(Op.NotEq, ver) {
      case StringValue(v) => Right(new ComparableVersion(v).compareTo(version) != 0)
      case NoneValue      => Right(true)
      case v              => Left(s"$v is not a String")
    }
  }

  /**
   * Compares both collections directly with ==; unlike arrayIn, neither side is reduced to a set
   * first.
   */
  def arrayEq(array: ArrayValue): RulePred = RulePred(Op.Eq, array) {
    case ArrayValue(s) => Right(s == array.value)
    case NoneValue     => Right(false)
    case v             => Left(s"$v is not a Set")
  }

  def arrayNotEq(array: ArrayValue): RulePred = RulePred(Op.NotEq, array) {
    case ArrayValue(s) => Right(s != array.value)
    case NoneValue     => Right(true)
    case v             => Left(s"$v is not a Set")
  }

  /**
   * Never returns Left. An array attribute must be a subset of the constant, so [a, b] In [a, b,
   * c] is true and an empty array is always In; any other value, NoneValue included, is tested for
   * membership.
   */
  def arrayIn(array: ArrayValue): RulePred = {
    val set = array.value.toSet
    RulePred(Op.In, array) {
      case ArrayValue(value) => Right(value.toSet.subsetOf(set))
      case value             => Right(set.contains(value))
    }
  }

  /**
   * Exact negation of arrayIn, so an empty array attribute is never NotIn, and NoneValue is NotIn
   * unless the constant array holds NoneValue.
   */
  def arrayNotIn(array: ArrayValue): RulePred = {
    val set = array.value.toSet
    RulePred(Op.NotIn, array) {
      case ArrayValue(value) => Right(!value.toSet.subsetOf(set))
      case value             => Right(!set.contains(value))
    }
  }

  /**
   * Looks for an element equal to the StringValue itself, so elements are matched as Values, not
   * as raw strings.
   */
  def contains(str: StringValue): RulePred =
    RulePred(Op.Contains, str) {
      case ArrayValue(value) => Right(value.contains(str))
      case NoneValue         => Right(false)
      case v                 => Left(s"$v is not a Set")
    }

  /**
   * The reverse direction of arrayIn: every constant element must appear in the attribute, so [a,
   * b] Contains [a] is true and Contains [] holds for any array attribute.
   */
  def contains(right: ArrayValue): RulePred = {
    val set = right.value.toSet
    RulePred(Op.Contains, right) {
      case ArrayValue(value) => Right(set.subsetOf(value.toSet))
      case NoneValue         => Right(false)
      case v                 => Left(s"$v is not a Set")
    }
  }

  def contains(num: NumericValue): RulePred =
    RulePred(Op.Contains, num) {
      case ArrayValue(set) => Right(set.contains(num))
      case NoneValue       => Right(false)
      case v               => Left(s"$v is not a Set")
    }

  def notContains(str: StringValue): RulePred =
    RulePred(Op.NotContains, str) {
      case ArrayValue(value) => Right(!value.contains(str))
      case NoneValue         => Right(true)
      case v                 => Left(s"$v is not a Set")
    }

  def notContains(right: ArrayValue): RulePred = {
    val set = right.value.toSet
    RulePred(Op.NotContains, right) {
      case ArrayValue(value) => Right(!set.subsetOf(value.toSet))
      case NoneValue         => Right(true)
      case v                 => Left(s"$v is not a Set")
    }
  }

  def notContains(num: NumericValue): RulePred =
    RulePred(Op.NotContains, num) {
      case ArrayValue(value) => Right(!value.contains(num))
      case NoneValue         => Right(true)
      case v                 => Left(s"$v is not a Set")
    }

  /**
   * The ordering comparisons have no NoneValue branch, so a missing attribute yields Left here
   * rather than false; the version orderings below behave the same way.
   */
  def numLtE(num: NumericValue): RulePred = RulePred(Op.LtE, num) {
    case NumericValue(value) => Right(value <= num.value)
    case v                   => Left(s"$v is not a Numeric")
  }

  def numLt(num: NumericValue): RulePred = RulePred(Op.Lt, num) {
    case NumericValue(value) => Right(value < num.value)
    case v                   => Left(s"$v is not a Numeric")
  }

  def numGtE(num: NumericValue): RulePred = RulePred(Op.GtE, num) {
    case NumericValue(value) => Right(value >= num.value)
    case v                   => Left(s"$v is not a Numeric")
  }

  def numGt(num: NumericValue): RulePred = RulePred(Op.Gt, num) {
    case NumericValue(value) => Right(value > num.value)
    case v                   => Left(s"$v is not a Numeric")
  }

  /**
   * The sign of compareTo gives the order, with the same per-call parsing as verEq.
   */
  def verLtE(ver: StringValue): RulePred = {
    val version = new ComparableVersion(ver.value)
    RulePred(Op.LtE, ver) {
      case StringValue(v) => Right(new ComparableVersion(v).compareTo(version) <= 0)
      case v              => Left(s"$v is not a String")
    }
  }

  def verLt(ver: StringValue): RulePred = {
    val version = new ComparableVersion(ver.value)
    RulePred(Op.Lt, ver) {
      case StringValue(v) => Right(new ComparableVersion(v).compareTo(version) < 0)
      case v              => Left(s"$v is not a String")
    }
  }

  def verGtE(ver: StringValue): RulePred = {
    val version = new ComparableVersion(ver.value)
    RulePred(Op.GtE, ver) {
      case StringValue(v) => Right(new ComparableVersion(v).compareTo(version) >= 0)
      case v              => Left(s"$v is not a String")
    }
  }

  def verGt(ver: StringValue): RulePred = {
    val version = new ComparableVersion(ver.value)
    RulePred(Op.Gt, ver) {
      case StringValue(v) => Right(new ComparableVersion(v).compareTo(version) > 0)
      case v              => Left(s"$v is not a String")
    }
  }

  /**
   * Only absence matches; every present value of any type gives Right(false), and it never returns
   * Left.
   */
  def nullEq(n: NoneValue.type): RulePred = RulePred(Op.Eq, n) {
    case NoneValue => Right(true)
    case _         => Right(false)
  }

  def nullNotEq(n: NoneValue.type): RulePred = RulePred(Op.NotEq, n) {
    case NoneValue => Right(false)
    case _         => Right(true)
  }

  /**
   * The provider's result is mapped and then defaulted, so an attribute without info becomes
   * FailedPred("Unknown attribute type") before the operator is looked at.
   */
  def fromRule(rule: Rule)(attrInfoProvider: AttrInfoProvider): Predicate =
    attrInfoProvider(rule.attr)
      .map { attrInfo =>
        (attrInfo.tpe, rule.op, rule.value) match {
          case (AttributeType.Bool, Op.Eq, r: BoolValue)           => boolEq(r)
          case (AttributeType.Numeric, Op.Eq, r: NumericValue)     => numEq(r)
          case (AttributeType.String, Op.Eq, r: StringValue)       => strEq(r)
          case (AttributeType.Array, Op.Eq, r: ArrayValue)         => arrayEq(r)
          case (AttributeType.Version, Op.Eq, r: StringValue)      => verEq(r)
          case (AttributeType.Bool, Op.NotEq, r: BoolValue)        => boolNotEq(r)
          case (AttributeType.Numeric, Op.NotEq, r: NumericValue)  => numNotEq(r)
          case (AttributeType.String, Op.NotEq, r: StringValue)    => strNotEq(r)
          case (AttributeType.Array, Op.NotEq, r: ArrayValue)      => arrayNotEq(r)
          case (AttributeType.Version, Op.NotEq, r: StringValue)   => verNotEq(r)
          case (AttributeType.Numeric, Op.Lt, r: NumericValue)     => numLt(r)
          case (AttributeType.Numeric, Op.Gt, r: NumericValue)     => numGt(r)
          case (AttributeType.Numeric, Op.LtE, r: NumericValue)    => numLtE(r)
          case (AttributeType.Numeric, Op.GtE, r: NumericValue)    => numGtE(r)
          case (AttributeType.Version, Op.Lt, r: StringValue)      => verLt(r)
          case (AttributeType.Version, Op.Gt, r: StringValue)      => verGt(r)
          case (AttributeType.Version, Op.LtE, r: StringValue)     => verLtE(r)
          case (AttributeType.Version, Op.GtE, r: StringValue)     => verGtE(r)
          // In and NotIn accept any attribute type, as long as the right-hand side is an array.
          case (_, Op.In, r: ArrayValue)                           => arrayIn(r)
          case (_, Op.NotIn, r: ArrayValue)                        => arrayNotIn(r)
          case (_, Op.Eq, NoneValue)                               => nullEq(NoneValue)
          case (_, Op.NotEq, NoneValue)                            => nullNotEq(NoneValue)
          // Contains and NotContains are defined only for Array attributes; a String attribute
          // with Contains falls through to the last case.
          case (AttributeType.Array, Op.Contains, r: StringValue)  => contains(r)
          case (AttributeType.Array, Op.NotContains, r: StringValue)  => notContains(r)
          case (AttributeType.Array, Op.Contains, r: NumericValue)    => contains(r)
          case (AttributeType.Array, Op.NotContains, r: NumericValue) => notContains(r)
          case (AttributeType.Array, Op.Contains, r: ArrayValue)      => contains(r)
          case (AttributeType.Array, Op.NotContains, r: ArrayValue)   => notContains(r)
          // Any other combination, such as Lt on a String attribute or a Numeric attribute
          // compared with a StringValue, builds a predicate that fails on every value.
          case _                                                   => FailedPred("Unsound rule")
        }
      }
      .getOrElse(FailedPred("Unknown attribute type"))

}
