/*
 * Defines the closed set of kinds a variable value can have, with four primitive kinds apart from
 * the array and JSON kinds. It maps each kind to and from its string name. Name lookup tries the
 * primitive names first, then "JsonType" and "Array", and matching is exact and case-sensitive.
 * `of` classifies a value, and for arrays it also returns the element kind the array value
 * reports.
 */
package io.bidmachine.rollouts.model

sealed trait VariableValueType

object VariableValueType {

  sealed trait Primitive extends VariableValueType

  case object Array   extends VariableValueType
  case object JsonType   extends VariableValueType

  case object BoolType   extends Primitive
  case object IntType  extends Primitive
  case object FloatType  extends Primitive
  case object StringType extends Primitive

  /**
   * Names match the strings withName accepts, so withName(name(t)) gives Some(t) for every kind.
   */
  def name(t: VariableValueType): String = t match {
    case Array => "Array"
    case JsonType => "JsonType"
    case p: Primitive => Primitive.name(p)
  }

  /**
   * Any other spelling, such as "inttype" or "Int", yields None.
   */
  def withName(n: String): Option[VariableValueType] =
    Primitive.withName(n)
      .orElse(n match {
        case "JsonType" => Some(JsonType)
        case "Array" => Some(Array)
        case _ => None
      })

  def withNameEither(n: String): Either[String, VariableValueType] =
    withName(n).toRight(s"Expected valid VariableValueType, one of [Array, JsonType, BoolType, IntType, FloatType, StringType], but got [$n]")

  /**
   * Only arrays fill the second element, taken from av.elementType; for example, an IntValue gives
   * (IntType, None).
   */
  def of(v: VariableValue): (VariableValueType, Option[Primitive]) = v match {
    case av: ArrayValue      => (Array, av.elementType)
    case _: JsonValue        => (JsonType, None)
    case v: PrimitiveValue => (Primitive.of(v), None)
  }

  object Primitive {

    def name(p: Primitive): String = p match {
      case BoolType   => "BoolType"
      case IntType  => "IntType"
      case FloatType  => "FloatType"
      case StringType => "StringType"
    }

    def withName(n: String): Option[Primitive] = n match {
      case "IntType"    => Some(IntType)
      case "FloatType"  => Some(FloatType)
      case "StringType" => Some(StringType)
      case "BoolType"   => Some(BoolType)
      case _            => None
    }

    def of(v: PrimitiveValue): Primitive = v match {
      case _: BooleanValue => BoolType
      case _: IntValue     => IntType
      case _: FloatValue   => FloatType
      case _: StringValue  => StringType
    }
  }

}
