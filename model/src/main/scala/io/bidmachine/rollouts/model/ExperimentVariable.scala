/*
 * Holds a feature's variable id and its experiment value, with a circe JSON codec.
 */
package io.bidmachine.rollouts.model

import io.circe.Codec
import io.circe.generic.semiauto.deriveCodec
import io.bidmachine.rollouts.model.json.rollouts._

final case class ExperimentVariable(
    featureId: FeatureId,
    id: VariableId,
    value: VariableValue
)

object ExperimentVariable {

  /**
   * Derivation needs implicit codecs for FeatureId, VariableId and VariableValue in scope.
   */
  implicit val experimentVariableCodec: Codec[ExperimentVariable] = deriveCodec

}
