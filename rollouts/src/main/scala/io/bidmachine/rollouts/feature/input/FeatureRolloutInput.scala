/*
 * Validates a feature rollout request into a Rollout by converting its allocations and defaults
 * and checking its environment against the given list of known environments.
 */
package io.bidmachine.rollouts.feature.input

import cats.data.{EitherNel, Validated}
import cats.syntax.all.*
import io.bidmachine.rollouts.common.models.variable.input.VariableInput
import io.bidmachine.rollouts.model.*

case class FeatureRolloutInput(
    env: EnvironmentId,
    defaults: List[VariableInput],
    allocations: List[FeatureAllocationInput]
) {

  /**
   * All three checks run, so allocation, default and environment errors are returned together.
   */
  def toDomain(
      environments: List[EnvironmentId]
  ): EitherNel[String, Rollout] =
    (
      allocations.traverse(_.toDomain).toValidated,
      defaults.traverse(_.toDomain).toValidated,
      Validated.condNel(
        environments.contains(env),
        env,
        s"No environment with the id: $env"
      )
    ).mapN { (allocations, defaults, env) =>
      // Built only when all three checks pass; within each list, traversal stops at the first
      // element that fails.
      Rollout(
        env = env,
        defaults = defaults,
        allocations = allocations
      )
    }.toEither

}
