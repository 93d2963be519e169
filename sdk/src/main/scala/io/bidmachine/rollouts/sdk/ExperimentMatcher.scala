/*
 * Picks the feature state that an experiment imposes for the current attributes. Experiments are
 * tried in list order, each fetching its audience matcher through the effect, and the first one
 * that yields a state wins. A state needs a matched audience, a random draw within the traffic
 * share and a chosen variant.
 */
package io.bidmachine.rollouts.sdk

import cats.Monad
import cats.syntax.all.*
import io.bidmachine.rollouts.model.FeatureStatus.{Off, On}
import io.bidmachine.rollouts.model.*
import io.bidmachine.rollouts.sdk.ProbabilityUtils.*
import io.bidmachine.rollouts.sdk.models.*
import io.bidmachine.rollouts.targeting.ast.{Attr, Value}
import io.bidmachine.rollouts.targeting.matching.Matcher

private[sdk] case class ExperimentMatcher[F[_]: Random: Monad](
  defaults: Map[VariableId, Variable],
  experiments: List[Experiment],
  attributes: Attr => Option[Value],
  getAudienceMatcher: AudienceId => F[Matcher]
) {

  /**
   * Returns None when no experiment yields a state, including when the list is empty.
   */
  def calculateExperimentResult(meta: FeatureMeta): F[Option[FeatureState]] =
    experiments.collectFirstSomeM { exp =>
      for {
        audienceMatcher <- getAudienceMatcher(exp.audience)
        result          <- matchExperiment(audienceMatcher, exp, meta)
      } yield result
    }

  private def matchExperiment(
    audienceMatcher: Matcher,
    experiment: Experiment,
    meta: FeatureMeta
  ): F[Option[FeatureState]] = {
    // A failed match becomes None, so the experiment is skipped without a random draw.
    val matchResult = audienceMatcher.apply(attributes).toOption
    matchResult.flatTraverse { matched =>
      // This only builds the variant choice; its effect runs only when sequenced below.
      val variantFeatureState = experiment.chooseVariant[F].map { variant =>
        val experimentMeta = meta.copy(experiment = Some(ExperimentInfo(experiment, variant)))
        variant.featureStatus match {
          case Off =>
            FeatureState.Off(experimentMeta)
          case On  =>
            // Variant values replace the matcher's defaults that have the same id.
            val variablesMap = defaults ++ variant.defaults.asMap()
            FeatureState.on(variablesMap, experimentMeta)
        }
      }
      // Apply traffic allocation only if audience was matched
      Random[F].nextDouble.flatMap { p =>
        // Traffic is a percentage: with 30 the threshold is 0.3, so a draw of 0.29 is allocated
        // and 0.3 is not.
        val allocated = p < experiment.traffic.double / 100
        Option.when(matched && allocated)(variantFeatureState).sequence
      }
    }
  }
}
