/*
 * Turns a variant of an explicit experiment into feature-state builders. The companion's from
 * copies a model variant and adds the experiment id and targeting rules. featureStateBuilders then
 * pairs each matcher built from those rules with the state this variant gives a feature, plus a
 * fallback Off state.
 */
package io.bidmachine.rollouts.sdk.models

import io.bidmachine.rollouts.model.FeatureStatus.{Off, On}
import io.bidmachine.rollouts.model._
import io.bidmachine.rollouts.targeting.ast.Rule

final case class ExperimentVariant(experimentId: ExplicitExperimentId,
                                   id: VariantId,
                                   features: List[VariantFeature],
                                   traffic: Percent,
                                   targeting: List[Rule],
                                   getMatcher: RuleMatcher.Builder) {
  def featureStateBuilders(featureId: FeatureId, tags: Set[Tag]): Seq[FeatureStateBuilder] = {
    val meta = FeatureMeta(
      featureId = featureId,
      traffic = traffic,
      allocationLabel = None,
      experiment = None,
      experimentInfo = Some(ExplicitExperimentInfo(
        id = experimentId,
        variantId = id
      )),
      tags = tags
    )
    // None when the variant does not list the feature; for On, variables are keyed by id, so with
    // a duplicate id toMap keeps the later one.
    val state = features
      .find(_.featureId == featureId)
      .map { vf =>
        vf.featureStatus match {
          case Off => FeatureState.Off(meta)
          case On => FeatureState.on(vf.variables.map(v => v.id -> v).toMap, meta)
        }
      }
    // Built from the same meta, so even the fallback state still names this experiment and
    // variant.
    val offState = FeatureState.Off(meta)
    this.getMatcher(targeting).map { matcher =>
      FeatureStateBuilder.FeatureStateBuilderOuter(
        featureId,
        matcher,
        state,
        offState
      )
    }
  }
}
object ExperimentVariant {
  /**
   * Targeting is passed in separately rather than read from the model variant.
   */
  def from(id: ExplicitExperimentId, targeting: List[Rule], variant: io.bidmachine.rollouts.model.ExperimentVariant, getMatcher: RuleMatcher.Builder): ExperimentVariant =
    ExperimentVariant(
      experimentId = id,
      id = variant.id,
      features = variant.features,
      traffic = variant.traffic,
      targeting = targeting,
      getMatcher = getMatcher
    )
}
