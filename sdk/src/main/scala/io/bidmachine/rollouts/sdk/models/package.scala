package io.bidmachine.rollouts.sdk

import io.bidmachine.rollouts.model.FeatureId
import io.bidmachine.rollouts.targeting.ast.Rule
import io.bidmachine.rollouts.targeting.matching.{matcher, Matcher, Matching}
import io.bidmachine.rollouts.targeting.validation.AttrInfoProvider

package object models {

  /** The experiment variant assigned to each feature taking part in an experiment */
  type ExperimentAssignment = Map[FeatureId, models.ExperimentVariant]

  object ExperimentAssignment {
    val Empty: ExperimentAssignment = Map.empty
  }

  // An empty rule list matches everything
  def getMatcher(attrInfoProvider: AttrInfoProvider): List[Rule] => Matcher = {
    case Nil =>
      // Ignores its input, so the attribute provider is never consulted.
      _ => Matching.success(true)
    case targeting => matcher(attrInfoProvider)(targeting)
  }

}
