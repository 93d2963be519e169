package io.bidmachine.rollouts.sdk.models
import cats.syntax.all._
import io.bidmachine.rollouts.model._
import io.circe.Json

/** A safe interface for accessing and retrieving variables of different types.
  */
sealed abstract case class Variables private (
    underlying: Map[VariableId, Variable]
) {

  /**
   * Gives None when the id is missing or the stored value is another kind. An IntValue never
   * decodes as Double.
   */
  def get[A: Variables.Decode](id: VariableId): Option[A] =
    underlying
      .get(id)
      .flatMap(variable => Variables.Decode[A].decode(variable.value))
}

object Variables {

  /** An empty instance of Variables.
    */
  val Empty: Variables = apply(Map.empty)

  def apply(variables: Map[VariableId, Variable]): Variables =
    // The anonymous subclass is needed because the case class is abstract. With the private
    // constructor, apply is the only way to build an instance.
    new Variables(variables) {}

  /** A typeclass for decoding VariableValue to a specific type.
    */
  trait Decode[A] {
    def decode(variableValue: VariableValue): Option[A]
  }

  /** Instances of the Decode typeclass for different types.
    */
  object Decode {
    def apply[A](implicit instance: Decode[A]): Decode[A] = instance

    /** Decode instance for Int.
      */
    implicit val intDecoder: Decode[Int] = {
      case IntValue(value) => Some(value)
      case _               => None
    }

    /** Decode instance for Double.
      */
    implicit val doubleDecoder: Decode[Double] = {
      case FloatValue(value) => Some(value)
      case _                 => None
    }

    /** Decode instance for String.
      */
    implicit val stringDecoder: Decode[String] = {
      case StringValue(value) => Some(value)
      case _                  => None
    }

    /** Decode instance for Boolean.
      */
    implicit val booleanDecoder: Decode[Boolean] = {
      case BooleanValue(value) => Some(value)
      case _                   => None
    }

    /** Decode instance for io.circe.Json.
      */
    implicit val jsonDecoder: Decode[Json] = {
      case JsonValue(value) => Some(value)
      case _                => None
    }

    /** Decode instance for a list of integers.
      */
    implicit val intArrayDecoder: Decode[List[Int]] = {
      // traverse gives None if any element fails to decode. An empty array gives Some(Nil).
      case ArrayValue(values) => values.traverse(intDecoder.decode)
      case _                  => None
    }

    /** Decode instance for a list of doubles.
      */
    implicit val doubleArrayDecoder: Decode[List[Double]] = {
      case ArrayValue(values) => values.traverse(doubleDecoder.decode)
      case _                  => None
    }

    /** Decode instance for a list of strings.
      */
    implicit val stringArrayDecoder: Decode[List[String]] = {
      case ArrayValue(values) => values.traverse(stringDecoder.decode)
      case _                  => None
    }

    /** Decode instance for a list of booleans.
      */
    implicit val booleanArrayDecoder: Decode[List[Boolean]] = {
      case ArrayValue(values) => values.traverse(booleanDecoder.decode)
      case _                  => None
    }
  }
}
