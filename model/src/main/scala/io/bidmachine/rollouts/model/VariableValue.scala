package io.bidmachine.rollouts.model

import io.circe.Json

/**
 * Not sealed: NoValue extends it from its own file.
 */
trait VariableValue extends Product with Serializable

sealed trait PrimitiveValue extends VariableValue

final case class BooleanValue(bool: Boolean) extends PrimitiveValue
final case class IntValue(i: Int)             extends PrimitiveValue
final case class FloatValue(flt: Double)      extends PrimitiveValue
final case class StringValue(str: String)     extends PrimitiveValue

final case class ArrayValue(values: List[PrimitiveValue]) extends VariableValue {
  /**
   * Taken from the first element, so an empty array has none.
   */
  def elementType: Option[VariableValueType.Primitive] = values.headOption.map(VariableValueType.Primitive.of)
}

final case class JsonValue(json: Json) extends VariableValue
