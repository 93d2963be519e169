/*
 * Converts a feature input into a domain Feature in stages. Defaults and rollouts are converted
 * together, so their errors accumulate. Experiments are converted only after both succeed, using
 * the converted defaults. A final check rejects rollouts that use variables missing from the
 * defaults.
 */
package io.bidmachine.rollouts.feature.input

import cats.data.EitherNel
import cats.syntax.all.*
import io.bidmachine.rollouts.common.models.variable.input.VariableInput
import io.bidmachine.rollouts.model.*

case class FeatureInput(
    id: FeatureId,
    name: FeatureName,
    description: Option[FeatureDescription],
    defaults: List[VariableInput],
    rollouts: List[FeatureRolloutInput],
    experiments: List[ExperimentInput]
) {

  def toDomain(
      environments: List[EnvironmentId]
  ): EitherNel[String, Feature] =
    (
      defaults.traverse(_.toDomain.toValidated),
      rollouts.traverse(_.toDomain(environments).toValidated)
    ).mapN { (defaults, rollouts) =>
      // Reached only when defaults and rollouts both converted; experiment errors are reported on
      // their own, not merged with earlier ones.
      experiments
        .traverse { exp =>
          exp
            .toDomain(environments, defaults)
            .toValidated
        }
        .map { exp =>
          val rolloutVars     = rollouts.flatMap(_.defaults).map(_.id).toSet
          val allocationsVars = rollouts
            .flatMap(
              _.allocations
                .flatMap(_.defaults)
            )
            .map(_.id)
            .toSet
          // Set difference: rollout variables {a, b}, allocation variables {c} and defaults {a}
          // leave b and c, one error message each.
          val undefinedVars   = ((rolloutVars ++ allocationsVars) -- defaults.map(_.id)).toList.toNel
          undefinedVars match {
            case Some(ids) =>
              Left(
                ids.map(id =>
                  s"Variable $id should be defined in feature defaults"
                )
              )
            case None      =>
              // Reached only when every referenced variable id appears among the defaults.
              Right(
                Feature(
                  id = id,
                  name = name,
                  description = description,
                  defaults = defaults,
                  rollouts = rollouts,
                  experiments = exp
                )
              )
          }
        }
        .toEither
        .flatten
    }.toEither.flatten

}
