/*
 * Defines the closed set of targeting operators, each bound to its textual symbol so enumeratum
 * can resolve an operator from its string, plus fixed groupings of operators by kind.
 */
package io.bidmachine.rollouts.targeting.ast

import enumeratum.values.{ StringEnum, StringEnumEntry }

sealed abstract class Op(val value: String) extends StringEnumEntry with Serializable
object Op extends StringEnum[Op] {
  case object Eq          extends Op("==")
  case object NotEq       extends Op("!=")
  case object Lt          extends Op("<")
  case object LtE         extends Op("<=")
  case object Gt          extends Op(">")
  case object GtE         extends Op(">=")
  case object In          extends Op("in")
  case object NotIn       extends Op("not in")
  case object Contains    extends Op("contains")
  case object NotContains extends Op("not contains")

  /**
   * findValues collects every case object above at compile time, so a new operator is found
   * without listing it here.
   */
  val values = findValues

  val equalityOps: Set[Op] = Set(Eq, NotEq)
  /**
   * Includes Eq and NotEq as well, so this set is a superset of equalityOps.
   */
  val comparisonOps: Set[Op] = Set(Eq, NotEq, Lt, LtE, Gt, GtE)
  val containsOps: Set[Op] = Set(Contains, NotContains)
  val setOps: Set[Op] = Set(In, NotIn)
}
