/*
 * Supplies implicit jsoniter codecs for the model's wrapper and enum types, each built by a
 * BaseJsoniterCodecs helper from a parse function that returns an Either and, in most cases, a
 * function that yields the underlying string, double or long to write. Importing these members
 * brings them into implicit scope wherever model values are read or written as JSON.
 */
package io.bidmachine.rollouts.model

import cats.syntax.either._
import com.github.plokhotnyuk.jsoniter_scala.core.JsonValueCodec
import io.bidmachine.rollouts.model.json.BaseJsoniterCodecs
import io.bidmachine.rollouts.targeting.validation.AttributeType

object ModelJsoniterCodecs {
  import BaseJsoniterCodecs._

  /**
   * With no writer argument, the helper's own default decides how the value is written.
   */
  implicit val AttributeIdCodec: JsonValueCodec[AttributeId] = deriveFromStringCodec(AttributeId.from(_))
  /**
   * Enum names match case-insensitively, so "STRING" and "string" parse the same; a failed lookup
   * becomes a Left holding the exception's message.
   */
  implicit val AttributeTypeCodec: JsonValueCodec[AttributeType] = deriveFromStringCodec(
    AttributeType.withNameInsensitiveEither(_).leftMap(_.getMessage)
  )
  implicit val EnvironmentIdCodec: JsonValueCodec[EnvironmentId] =
    deriveFromStringCodec(EnvironmentId.from(_), _.value)
  implicit val EnvironmentNameCodec: JsonValueCodec[EnvironmentName] =
    deriveFromStringCodec(EnvironmentName.from(_), _.value)
  implicit val FeatureIdCodec: JsonValueCodec[FeatureId] = deriveFromStringCodec(FeatureId.from(_))
  implicit val FeatureDescriptionCodec: JsonValueCodec[FeatureDescription] =
    // Wrapping in Right means any string, including an empty one, is accepted as a description.
    deriveFromStringCodec(s => Right(FeatureDescription(s)), _.value)
  implicit val FeatureNameCodec: JsonValueCodec[FeatureName] =
    deriveFromStringCodec(FeatureName.from(_), _.value)
  implicit val FeatureStatusCodec: JsonValueCodec[FeatureStatus] =
    deriveFromStringCodec(FeatureStatus.withNameInsensitiveEither(_).leftMap(_.getMessage), _.entryName)
  /**
   * Percent is carried as a JSON number, not a string; Percent.from decides which doubles are
   * accepted.
   */
  implicit val PercentCodec: JsonValueCodec[Percent] = deriveFromDoubleCodec(Percent.from(_), _.value)
  implicit val SamplingTypeCodec: JsonValueCodec[SamplingType] =
    deriveFromStringCodec(SamplingType.withNameInsensitiveEither(_).leftMap(_.getMessage), _.entryName)
  implicit val ScopeIdCodec: JsonValueCodec[ScopeId] = deriveFromStringCodec(ScopeId.from(_))
  implicit val TagNameCodec: JsonValueCodec[TagName] = deriveFromStringCodec(TagName.from(_))
  implicit val VariableIdCodec: JsonValueCodec[VariableId] = deriveFromStringCodec(VariableId(_).asRight)
  implicit val VariantIdCodec: JsonValueCodec[VariantId] = deriveFromStringCodec(VariantId.from(_))
  implicit val VariantNameCodec: JsonValueCodec[VariantName] = deriveFromStringCodec(VariantName.from(_))
  /**
   * Any long is accepted as a version.
   */
  implicit val VersionCodec: JsonValueCodec[Version] = deriveFromLongCodec(Version(_).asRight, _.value)

  implicit val NamespaceIdCodec: JsonValueCodec[NamespaceId] =
    deriveFromStringCodec(NamespaceId.from(_), _.value)
  implicit val NamespaceNameCodec: JsonValueCodec[NamespaceName] =
    deriveFromStringCodec(NamespaceName.from(_), _.value)
  implicit val ScopeNameCodec: JsonValueCodec[ScopeName] =
    deriveFromStringCodec(ScopeName.from(_), _.value)
  implicit val VariableValueTypeCodec: JsonValueCodec[VariableValueType] =
    // Unlike the enums above, this lookup is case-sensitive, and writing uses
    // VariableValueType.name rather than entryName.
    deriveFromStringCodec(VariableValueType.withNameEither(_), VariableValueType.name(_))
}
