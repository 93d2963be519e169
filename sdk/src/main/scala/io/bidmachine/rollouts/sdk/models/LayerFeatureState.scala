/*
 * Turns a layer's selected variant into feature-state builders. The variant feature's status gives
 * an On state with its variables or an Off state. The control feature gives the fallback state,
 * which is Off when there is none. Each matcher from the variant's targeting yields one builder
 * that holds both states.
 */
package io.bidmachine.rollouts.sdk.models

import io.bidmachine.rollouts.model._
import io.bidmachine.rollouts.sdk.models.FeatureStateBuilder.FeatureStateBuilderOuter
import io.bidmachine.rollouts.targeting.matching.Hash
import io.bidmachine.rollouts.targeting.matching.Matching.RFalse
import io.bidmachine.rollouts.targeting.{MatcherHashed, SampleWithHash}

final case class LayerFeatureState(
  selectedVariantLabel: VariantLabel,
  selectedVariant:      LayerVariant,
  variantFeature:       LayerVariantFeature,
  controlFeature:       Option[LayerVariantFeature]
) {

  def featureStateBuilders(
    featureId: FeatureId,
    tags:      Set[Tag]
  ): Seq[FeatureStateBuilder] = {
    // Shared by both states, so whichever one is used carries the selected variant label.
    val meta = FeatureMeta(featureId, tags = tags, variantLabel = Some(selectedVariantLabel))
    val variantState: Option[FeatureState] = Some(
      variantFeature.status match {
        case FeatureStatus.Off =>
          FeatureState.Off(meta)
        case FeatureStatus.On =>
          FeatureState.on(variantFeature.variables, meta)
      }
    )
    // A missing control feature means the fallback state is Off, not an empty state.
    val controlState: FeatureState = controlFeature match {
      case Some(control) =>
        control.status match {
          case FeatureStatus.Off =>
            FeatureState.Off(meta)
          case FeatureStatus.On =>
            FeatureState.on(control.variables, meta)
        }
      case None =>
        FeatureState.Off(meta)
    }
    // One builder per matcher, in the order getMatcher returns them.
    val builders = selectedVariant.getMatcher(selectedVariant.targeting).map { matcher =>
      FeatureStateBuilderOuter(
        featureId,
        matcher,
        variantState,
        controlState
      )
    }
    // A final builder with a matcher that never matches, carrying the same variant and control states.
    builders :+ FeatureStateBuilderOuter(featureId, LayerFeatureState.AlwaysFalse, variantState, controlState)
  }
}

object LayerFeatureState {
  /**
   * Has no hashes and answers RFalse for every sample.
   */
  private val AlwaysFalse = new MatcherHashed {
    override def hashes: Seq[Hash] = Seq.empty
    override def apply(sample: SampleWithHash) = RFalse
  }
}
