/*
 * Converts a variant input into a domain Variant by checking each default variable and the
 * feature-status string, failing with a non-empty list of error messages.
 */
package io.bidmachine.rollouts.feature.input

import cats.data.EitherNel
import cats.syntax.apply._
import cats.syntax.traverse._
import cats.syntax.option._
import io.bidmachine.rollouts.common.models.variable.input.VariableInput
import io.bidmachine.rollouts.model.{FeatureStatus, Percent, Variant, VariantId, VariantName}

case class VariantInput(id:            VariantId,
                        name:          VariantName,
                        featureStatus: String,
                        defaults:      List[VariableInput],
                        traffic:       Option[Percent]) {
  /**
   * Either's mapN and traverse stop at the first Left, so a bad default hides a bad status; with
   * valid defaults and status "foo", the one message lists every FeatureStatus value.
   */
  def toDomain(traffic: Percent): EitherNel[String, Variant] =
    (
      defaults.traverse(_.toDomain),
      FeatureStatus
        .withNameOption(featureStatus)
        .toRightNel(s"invalid feature status $featureStatus (available options: ${FeatureStatus.values.mkString(",")})")
    ).mapN((vars, status) => Variant(id, name, status, vars, traffic))
}
