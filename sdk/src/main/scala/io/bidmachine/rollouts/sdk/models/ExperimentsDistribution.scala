/*
 * Holds one experiment variant per feature id, wrapped in a value class over a map.
 */
package io.bidmachine.rollouts.sdk.models

import io.bidmachine.rollouts.model.FeatureId

final case class ExperimentsDistribution(values: Map[FeatureId, ExperimentVariant]) extends AnyVal

object ExperimentsDistribution {
  /**
   * Shared instance holding no features.
   */
  val empty: ExperimentsDistribution = ExperimentsDistribution(Map.empty)
}
