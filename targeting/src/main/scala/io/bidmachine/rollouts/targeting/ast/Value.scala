/*
 * Models the closed set of targeting values: booleans, doubles, strings, nested arrays and an
 * absent value.
 */
package io.bidmachine.rollouts.targeting.ast

sealed abstract class Value extends Product with Serializable

object Value {

  case class BoolValue(value: Boolean)   extends Value
  case class NumericValue(value: Double) extends Value
  case class StringValue(value: String)  extends Value
  case class ArrayValue(value: Vector[Value]) extends Value

  case object NoneValue extends Value

  object BoolValue {
    val True: BoolValue  = BoolValue(true)
    val False: BoolValue = BoolValue(false)
  }

  /**
   * Never parses its input, so "true" or "1" stays a StringValue rather than becoming a BoolValue
   * or NumericValue.
   */
  def fromString(v: String): Value = StringValue(v)

}
