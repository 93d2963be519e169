/*
 * Collapses a feature state into one value: On passes its variables and meta to a callback, while
 * Off gives a fixed default.
 */
package io.bidmachine.rollouts.sdk

import io.bidmachine.rollouts.sdk.models.FeatureState.{Off, On}
import io.bidmachine.rollouts.sdk.models.{FeatureMeta, FeatureState, Variables}

object FeaturesUtils {

  def unwrapFeatureState[A](
      featureState: FeatureState,
      ifOn: (Variables, FeatureMeta) => A,
      ifOff: A
  ): A =
    featureState match {
      case on: On =>
        ifOn(on.variables, on.meta)
      case _: Off =>
        ifOff
    }

  def unwrapOptFeatureState[A](
      featureState: Option[FeatureState],
      ifOn: (Variables, FeatureMeta) => A,
      ifOff: A
  ): A =
    // An absent state is treated like Off and returns ifOff.
    featureState.map(unwrapFeatureState(_, ifOn, ifOff)).getOrElse(ifOff)

}
