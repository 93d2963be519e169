/*
 * Holds metadata for one feature, where every field except the id defaults to empty or zero, and
 * the companion keeps one shared holdout instance.
 */
package io.bidmachine.rollouts.sdk.models

import eu.timepit.refined.auto._
import io.bidmachine.rollouts.model._

final case class FeatureMeta(featureId: FeatureId,
                             traffic: Percent = Percent(0.0),
                             allocationLabel: Option[AllocationLabel] = None,
                             experiment: Option[ExperimentInfo] = None,
                             experimentInfo: Option[ExplicitExperimentInfo] = None,
                             tags: Set[Tag] = Set.empty,
                             variantLabel: Option[VariantLabel] = None)

object FeatureMeta {
  /**
   * Uses zero traffic and no experiment, marked only by the holdout variant label.
   */
  val Holdout: FeatureMeta = FeatureMeta(FeatureId("holdout"), variantLabel = Some(VariantLabel.Holdout))
}
