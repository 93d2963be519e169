/*
 * Builds a domain Allocation from input by converting each default variable; the Either traverse
 * stops at the first failing variable.
 */
package io.bidmachine.rollouts.feature.input

import cats.data.EitherNel
import io.bidmachine.rollouts.common.models.variable.input.VariableInput
import io.bidmachine.rollouts.model.*
import cats.syntax.all.*

case class FeatureAllocationInput(audience: AudienceId,
                                  defaults: List[VariableInput],
                                  traffic: Percent) {
  def toDomain: EitherNel[String, Allocation] =
    defaults.traverse(_.toDomain).map(vars => Allocation(audience, vars, traffic))
}
