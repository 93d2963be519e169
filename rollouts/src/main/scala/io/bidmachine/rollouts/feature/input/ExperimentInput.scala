/*
 * Turns an experiment input into a domain Experiment, reporting problems as a non-empty list of
 * messages. The environment and variant checks run side by side, so errors from both are returned
 * together. The variable check runs only when both pass. Variant validation splits variants by
 * whether traffic is given, fills the rest equally, and requires a total of 100.
 */
package io.bidmachine.rollouts.feature.input

import cats.instances.list.*
import cats.syntax.all.*
import cats.data.{EitherNel, NonEmptyList, ValidatedNel}
import io.bidmachine.rollouts.model.*
import io.bidmachine.rollouts.model

case class ExperimentInput(id: ExperimentId,
                           name: ExperimentName,
                           env: EnvironmentId,
                           audience: AudienceId,
                           traffic: Percent,
                           variants: List[VariantInput]) {
  /**
   * Variable errors sit inside mapN, which yields a nested Either; flatten merges it, so they
   * never appear alongside environment or variant errors.
   */
  def toDomain(environments: List[EnvironmentId],
               featureDefaults: List[Variable]): EitherNel[String, Experiment] =
    (
      cats.data.Validated.condNel(environments.contains(env),
                                  env,
                                  s"No environment with the id: $env"),
      cats.data.Validated
        .condNel(variants.nonEmpty,
                 variants,
                 "At least one variant should be defined in experiment.")
        .andThen(validateVariants)
    ).mapN((_, expVariants) => {
      val variantVars   = variants.flatMap(_.defaults).map(_.id).toSet
      // Each variable id used by a variant but missing from featureDefaults yields one message;
      // the set makes repeated ids report once.
      val undefinedVars = NonEmptyList.fromList(
        (variantVars -- featureDefaults.map(_.id).toSet).toList
      )
      undefinedVars match {
        case Some(ids) =>
          ids
            .map(variableId =>
              s"Variable $variableId should be defined in feature defaults")
            .asLeft
        case None =>
          model.Experiment(id, name, env, audience, traffic, expVariants).asRight
      }
    }).toEither.flatten

  private def validateVariants(
      variants: List[VariantInput]): ValidatedNel[String, List[Variant]] = {
    // Variants without traffic share equally what the defined ones leave of 100.
    val (undefined, defined) =
      variants.partitionEither(v => v.traffic.map(t => (v, t)).toRight(v))
    val validated            = defined.traverse { case (variant, traffic) =>
      variant.toDomain(traffic).toValidated
    }
    val definedSum           = defined.map(_._2.value).sum
    val validSum             = cats.data.Validated.condNel(
      definedSum <= 100.0 && definedSum >= 0.0,
      definedSum,
      "Sum of defined variants probabilities must be in [0;100]"
    )
    val generated            = validSum.andThen(s => {
      // Example: given traffic 50 and 20 plus two variants without traffic, each of those gets
      // (100 - 70) / 2 = 15.
      val probability = Percent.unsafe((100.0 - s) / undefined.size)
      undefined.traverse(_.toDomain(probability).toValidated)
    })
    // The result lists defined variants first, then generated ones, so input order is lost; the
    // total check tolerates 1e-9 of rounding.
    validated
      .combine(generated)
      .andThen(v =>
        cats.data.Validated.condNel(
          math.abs(v.map(_.traffic.value).sum - 100.0) < 1e-9,
          v,
          "Sum of variants probabilities must be 100.0"
      ))
  }

}
