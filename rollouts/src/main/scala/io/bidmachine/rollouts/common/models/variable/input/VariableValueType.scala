/*
 * Closed set of variable value kinds: one array kind plus four primitive kinds.
 */
package io.bidmachine.rollouts.common.models.variable.input

sealed trait VariableValueType

object VariableValueType {
  case object Array extends VariableValueType

  /**
   * Array is not a Primitive, so a match over Primitive covers only these four.
   */
  sealed trait Primitive          extends VariableValueType

  case object BoolType   extends Primitive
  case object IntType    extends Primitive
  case object FloatType  extends Primitive
  case object StringType extends Primitive
}
