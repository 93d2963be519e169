/*
 * Circe codecs for the whole model, mixed into one trait with the rule codecs. Enums travel by
 * entry name, and a variable value travels as a tagged object whose "type" picks the decoder for
 * "value". The model's case classes go through derived codecs that read and write each field under
 * its own name. A trait's vals are set in declaration order when RolloutsCodecs is created, which
 * is why each derived codec comes after the ones it uses.
 */
package io.bidmachine.rollouts.model.json

import cats.syntax.all._
import enumeratum.Circe
import io.bidmachine.rollouts.model._
import io.bidmachine.rollouts.targeting.validation.AttributeType
import io.circe.{Codec, Decoder, DecodingFailure, Encoder, Json}
import io.circe.generic.semiauto.deriveCodec
import io.circe.syntax._

/**
 * Circe codecs of the model. Wrappers travel as their bare value; a codec must stand below the
 * codecs of its fields, or it captures them before they are set.
 */
trait RolloutsCodecs extends CoercibleCirce with RulesCodecs {

  implicit val DoubleCodec: Codec[Double] = Codec.from(Decoder.decodeDouble, Encoder.encodeDouble)
  implicit val IntCodec: Codec[Int]       = Codec.from(Decoder.decodeInt, Encoder.encodeInt)

  /**
   * Each enum is written as its entry name and read back by that exact name, as in "Attribute" for
   * SamplingType.Attribute or "On" for FeatureStatus.On in the test fixtures.
   */
  implicit val AttributeTypeCodec: Codec[AttributeType] = Codec.from(Circe.decoder(AttributeType), Circe.encoder(AttributeType))
  implicit val FeatureStatusCodec: Codec[FeatureStatus] = Codec.from(Circe.decoder(FeatureStatus), Circe.encoder(FeatureStatus))
  implicit val SamplingTypeCodec: Codec[SamplingType]   = Codec.from(Circe.decoder(SamplingType), Circe.encoder(SamplingType))

  /**
   * Reads only the four primitive type names, so "Array" or "JsonType" in elementType fails with
   * the message below.
   */
  private implicit val PrimitiveTypeCodec: Codec[VariableValueType.Primitive] = Codec.from(
    Decoder.decodeString.emap(n => VariableValueType.Primitive.withName(n).toRight(s"Expected a primitive VariableValueType, but got [$n]")),
    Encoder.encodeString.contramap(VariableValueType.Primitive.name)
  )

  /**
   * A value is `{"type": VariableValueType name, "value": ..}`; an array also names its
   * `elementType`, which tells ints from floats.
   */
  implicit val VariableValueEncoder: Encoder[VariableValue] = Encoder.instance { v =>
    // Builds only the payload: an array recurses over its primitive elements, and a JsonValue goes
    // out unchanged. Json.fromDoubleOrNull writes a NaN or infinite float as null.
    def raw(v: VariableValue): Json = v match {
      case BooleanValue(b) => Json.fromBoolean(b)
      case IntValue(i)     => Json.fromInt(i)
      case FloatValue(f)   => Json.fromDoubleOrNull(f)
      case StringValue(s)  => Json.fromString(s)
      case ArrayValue(vs)  => Json.fromValues(vs.map(raw))
      case JsonValue(j)    => j
    }
    // For ArrayValue(List(IntValue(1), IntValue(2))) this gives (Array, Some(IntType)), so the
    // object is {"type": "Array", "value": [1, 2], "elementType": "IntType"}; an empty array or
    // any other value gets no elementType key.
    val (tpe, elementType) = VariableValueType.of(v)
    Json.fromFields(
      List("type" -> VariableValueType.name(tpe).asJson, "value" -> raw(v)) ++ elementType.map("elementType" -> _.asJson)
    )
  }
  implicit val VariableValueDecoder: Decoder[VariableValue] = Decoder.instance { c =>
    // IntType rejects 1.5 because decodeInt takes only whole numbers, while FloatType reads 1 as
    // 1.0.
    def primitive(p: VariableValueType.Primitive): Decoder[PrimitiveValue] = p match {
      case VariableValueType.BoolType   => Decoder.decodeBoolean.map(BooleanValue(_))
      case VariableValueType.IntType    => Decoder.decodeInt.map(IntValue(_))
      case VariableValueType.FloatType  => Decoder.decodeDouble.map(FloatValue(_))
      case VariableValueType.StringType => Decoder.decodeString.map(StringValue(_))
    }
    // An unknown name such as "Integer" becomes a DecodingFailure that carries withNameEither's
    // message.
    c.get[String]("type").flatMap(VariableValueType.withNameEither(_).leftMap(DecodingFailure(_, c.history))).flatMap {
      case VariableValueType.Array =>
        c.get[Option[VariableValueType.Primitive]]("elementType").flatMap { elementType =>
          // Without an element type only an empty array decodes.
          val element = elementType.fold(Decoder.failedWithMessage[PrimitiveValue]("An array value must have an elementType field."))(primitive)
          c.get("value")(Decoder.decodeList(element)).map(ArrayValue(_))
        }
      case VariableValueType.JsonType => c.get[Json]("value").map(JsonValue(_))
      // Array and JsonType are matched first, so every remaining type is a primitive read straight
      // from "value".
      case p: VariableValueType.Primitive => c.get("value")(primitive(p))
    }
  }

  implicit val VariableCodec: Codec[Variable]                 = deriveCodec
  implicit val TagCodec: Codec[Tag]                           = deriveCodec
  implicit val SamplingSettingsCodec: Codec[SamplingSettings] = deriveCodec
  implicit val VariantCodec: Codec[Variant]                   = deriveCodec
  implicit val ExperimentCodec: Codec[Experiment]             = deriveCodec
  implicit val AllocationCodec: Codec[Allocation]             = deriveCodec
  implicit val RolloutCodec: Codec[Rollout]                   = deriveCodec
  /**
   * Option fields such as description and samplingAttr are written as null when None, which the
   * round-trip test relies on.
   */
  implicit val FeatureCodec: Codec[Feature]                   = deriveCodec
  implicit val AttributeCodec: Codec[Attribute]               = deriveCodec
  implicit val AudienceCodec: Codec[Audience]                 = deriveCodec
  implicit val EnvironmentCodec: Codec[Environment]           = deriveCodec
  implicit val NamespaceCodec: Codec[Namespace]               = deriveCodec
  implicit val NamespaceViewCodec: Codec[NamespaceView]       = deriveCodec
  /**
   * Lazy: ExperimentVariant's own codec reads `rollouts`, which must not wait for this one.
   */
  implicit lazy val ExperimentViewCodec: Codec[ExperimentView] = deriveCodec
}

/**
 * The one shared instance: importing its members brings every codec above into scope.
 */
object RolloutsCodecs extends RolloutsCodecs
