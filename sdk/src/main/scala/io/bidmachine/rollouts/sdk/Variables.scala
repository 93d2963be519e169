/*
 * Reads typed values out of a map of variables, yielding None when an id is absent or its stored
 * value is of another kind. get looks the id up and passes the value to the implicit Decode for
 * the requested type; instances cover Int, Double, String, Boolean and lists of each.
 */
package io.bidmachine.rollouts.sdk

import cats.syntax.all.*
import io.bidmachine.rollouts.model.*

/**
 * The constructor is private and the class abstract, so instances come only from Variables.apply.
 */
sealed abstract case class Variables private (underlying: Map[VariableId, Variable]):
  import Variables.Decode
  
  def get[A: Decode](id: VariableId): Option[A] =
    underlying.get(id).flatMap { variable =>
      Decode[A].decode(variable.value)
    }

object Variables:

  def apply(variables: Map[VariableId, Variable]): Variables = new Variables(variables) {}

  trait Decode[A]:
    def decode(variableValue: VariableValue): Option[A]

  object Decode:

    def apply[A](implicit instance: Decode[A]): Decode[A] = instance

    implicit val intDecoder: Decode[Int] =
      case IntValue(value) => Some(value)
      case _               => None
    /**
     * Doubles are read only from FloatValue; an IntValue yields None.
     */
    implicit val doubleDecoder: Decode[Double] =
      case FloatValue(value) => Some(value)
      case _                 => None
    implicit val stringDecoder: Decode[String] =
      case StringValue(value) => Some(value)
      case _                  => None
    implicit val booleanDecoder: Decode[Boolean] =
      case BooleanValue(value) => Some(value)
      case _                   => None
    
    implicit val intArrayDecoder: Decode[List[Int]] =
      // traverse needs every element to decode: [IntValue(1), StringValue("a")] gives None, and an
      // empty array gives Some(Nil).
      case ArrayValue(values) => values.traverse(intDecoder.decode)
      case _                  => None
    implicit val doubleArrayDecoder: Decode[List[Double]] =
      case ArrayValue(values) => values.traverse(doubleDecoder.decode)
      case _                  => None
    implicit val stringArrayDecoder: Decode[List[String]] =
      case ArrayValue(values) => values.traverse(stringDecoder.decode)
      case _                  => None
    implicit val booleanArrayDecoder: Decode[List[Boolean]] =
      case ArrayValue(values) => values.traverse(booleanDecoder.decode)
      case _                  => None
