/*
 * Provides implicit circe JSON codecs for the SDK's namespace view, encoding wrapper types as bare
 * numbers and deriving codecs for the other types.
 */
package io.bidmachine.rollouts.sdk.api

import cats.syntax.invariant._
import io.bidmachine.rollouts.model.json.RolloutsCodecs._
import io.circe.Codec
import io.circe.generic.semiauto.deriveCodec

object SdkApiCirceCodecs {
  /**
   * Percent(0.25) encodes as the JSON number 0.25 and decodes back into Percent, with no range
   * check here.
   */
  implicit val TrafficCodec: Codec[Percent]                = Codec[Double].imap[Percent](Percent(_))(_.value)

  implicit val VariantFeatureCodec: Codec[VariantFeature]      = deriveCodec

  /**
   * The ids travel as plain JSON integers, e.g. LayerVariant.Id(3) becomes 3.
   */
  implicit val LayerVariantIdCodec: Codec[LayerVariant.Id]     = Codec[Int].imap[LayerVariant.Id](LayerVariant.Id(_))(_.value)

  implicit val LayerControlCodec: Codec[LayerControl]          = deriveCodec

  implicit val LayerVariantCodec: Codec[LayerVariant]          = deriveCodec

  implicit val LayerIdCodec: Codec[Layer.Id]                   = Codec[Int].imap[Layer.Id](Layer.Id(_))(_.value)

  implicit val LayerCodec: Codec[Layer]                        = deriveCodec

  implicit val NamespaceViewResCodec: Codec[NamespaceViewRes]  = deriveCodec

}
