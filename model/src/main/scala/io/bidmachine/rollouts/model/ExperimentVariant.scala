/*
 * Holds one experiment variant (its id, name, feature list and traffic percentage), together with
 * a JSON codec.
 */
package io.bidmachine.rollouts.model

import io.circe.Codec
import io.circe.generic.semiauto._
import io.bidmachine.rollouts.model.json.rollouts._

final case class ExperimentVariant(id: VariantId,
                                   name: VariantName,
                                   features: List[VariantFeature],
                                   traffic: Percent)

object ExperimentVariant {
  /**
   * deriveCodec maps each field to a same-named JSON key and needs implicit codecs for every field
   * type in scope.
   */
  implicit val ExperimentVariantCodec: Codec[ExperimentVariant] = deriveCodec[ExperimentVariant]
}
