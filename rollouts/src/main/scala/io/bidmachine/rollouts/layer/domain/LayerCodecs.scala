/*
 * JSON codecs for layer ids, names and variants: each wrapped value is written as a bare number or
 * string, validated on read by its companion's from, and variant codecs are derived from these.
 */
package io.bidmachine.rollouts.layer.domain

import io.bidmachine.rollouts.model.json.RulesCodecs
import io.bidmachine.rollouts.model.json.rollouts._
import io.circe.{Decoder, Encoder}

trait LayerCodecs extends RulesCodecs {

  import io.circe.generic.semiauto._

  /**
   * A LayerId wrapping 5 is written as a plain 5.
   */
  implicit val LayerIdEncoder: Encoder[LayerId] =
    Encoder.encodeInt.contramap(_.value.value)
  /**
   * A Left from LayerId.from becomes a decoding failure with its message.
   */
  implicit val LayerIdDecoder: Decoder[LayerId] =
    Decoder.decodeInt.emap(LayerId.from)

  implicit val LayerNameEncoder: Encoder[LayerName] =
    Encoder.encodeString.contramap(_.value.value)
  implicit val LayerNameDecoder: Decoder[LayerName] =
    Decoder.decodeString.emap(LayerName.from)

  implicit val LayerVariantIdEncoder: Encoder[LayerVariantId] =
    Encoder.encodeInt.contramap(_.value.value)
  implicit val LayerVariantIdDecoder: Decoder[LayerVariantId] =
    Decoder.decodeInt.emap(LayerVariantId.from)

  implicit val LayerVariantNameEncoder: Encoder[LayerVariantName] =
    Encoder.encodeString.contramap(_.value.value)
  implicit val LayerVariantNameDecoder: Decoder[LayerVariantName] =
    Decoder.decodeString.emap(LayerVariantName.from)

  implicit val LayerVariantEncoder: Encoder[LayerVariant] = deriveEncoder
  implicit val LayerVariantDecoder: Decoder[LayerVariant] = deriveDecoder

}

/**
 * Lets callers import the instances rather than mix in the trait.
 */
object LayerCodecs extends LayerCodecs
