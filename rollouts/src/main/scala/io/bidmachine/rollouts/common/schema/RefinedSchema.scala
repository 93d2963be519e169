package io.bidmachine.rollouts.common.schema

import caliban.CalibanError.ExecutionError
import caliban.{ResponseValue, Value => CalibanValue}
import caliban.interop.circe.json.jsonArgBuilder
import caliban.schema.{ArgBuilder, Schema}
import eu.timepit.refined.types.string.NonEmptyString
import io.bidmachine.rollouts.model.VariableValue
import io.bidmachine.rollouts.model.json.rollouts._
import io.bidmachine.rollouts.targeting.ast.Value
import io.circe.{Decoder, Encoder}
import io.circe.syntax._

/**
 * Schemas of the values that have no case-class shape: a rule or attribute value and a variable
 * value go out as their JSON form (the one etcd stores), and an attribute value comes in as any
 * GraphQL literal. Newtype wrappers take their underlying type's schema from the low priority
 * trait.
 */
trait RefinedSchema extends RefinedSchemaLowPriority {

  implicit val valueSchema: Schema[Any, Value] = jsonScalar[Value]("Value")

  implicit val valueArgBuilder: ArgBuilder[Value] =
    jsonArgBuilder.flatMap(_.as[Value].left.map(e => ExecutionError(e.getMessage)))

  implicit val variableValueSchema: Schema[Any, VariableValue] = jsonScalar[VariableValue]("VariableValue")

  implicit val nonEmptyStringSchema: Schema[Any, NonEmptyString] = Schema.stringSchema.contramap(_.value)

  implicit val nonEmptyStringArgBuilder: ArgBuilder[NonEmptyString] =
    ArgBuilder.string.flatMap(NonEmptyString.from(_).left.map(ExecutionError(_)))

  private def jsonScalar[A: Encoder](name: String): Schema[Any, A] =
    Schema.scalarSchema(name, None, a => Decoder[ResponseValue].decodeJson(a.asJson).getOrElse(CalibanValue.NullValue))
}
