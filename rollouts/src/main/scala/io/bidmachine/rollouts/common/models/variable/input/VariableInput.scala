/*
 * Turns an incoming variable description into a domain Variable by parsing its non-empty string
 * value according to the declared value type. Failures come back as a Left holding a non-empty
 * list of messages. Array values are split and each element is parsed with the element type.
 */
package io.bidmachine.rollouts.common.models.variable.input

import cats.data.EitherNel
import cats.syntax.all.*
import eu.timepit.refined.types.string.NonEmptyString
import io.bidmachine.rollouts.model.*
import io.bidmachine.rollouts.common.models.variable.input.VariableValueType

case class VariableInput(
    id: VariableId,
    valueType: VariableValueType,
    arrayElementType: Option[VariableValueType.Primitive],
    value: NonEmptyString
) {
  def toDomain: EitherNel[String, Variable] = {
    def primitiveToDomain(
        raw: String,
        primitive: VariableValueType.Primitive
    ): EitherNel[String, PrimitiveValue] = primitive match {
      case VariableValueType.BoolType =>
        raw.toBooleanOption.toRightNel(s"can't parse $raw to boolean").map(BooleanValue(_))
      case VariableValueType.IntType =>
        raw.toIntOption.toRightNel(s"can't parse $raw to int").map(IntValue(_))
      case VariableValueType.FloatType =>
        raw.toDoubleOption.toRightNel(s"can't parse $raw to float").map(FloatValue(_))
      case VariableValueType.StringType =>
        StringValue(raw).asRight
    }

    valueType match {
      // The split does not trim, and traverse over Either stops at the first bad element. For
      // IntType, "1,2" gives ArrayValue(List(IntValue(1), IntValue(2))). "1, 2" fails with "can't
      // parse  2 to int", because of the space.
      case VariableValueType.Array =>
        // array elements are given as a comma-separated list
        arrayElementType
          .toRightNel("An array variable must have an arrayElementType field.")
          .flatMap(p => value.value.split(",").toList.traverse(primitiveToDomain(_, p)))
          .map(vs => Variable(id, ArrayValue(vs)))
      // arrayElementType is ignored for primitive types.
      case p: VariableValueType.Primitive =>
        primitiveToDomain(value.value, p).map(v => Variable(id, v))

    }
  }
}
