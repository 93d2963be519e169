/*
 * Models a feature's evaluated state as either on, carrying variables and metadata, or off with
 * metadata only; callers branch through unwrap, on which unwrapConst and isOn are built.
 */
package io.bidmachine.rollouts.sdk.models

import io.bidmachine.rollouts.model._
import io.bidmachine.rollouts.sdk.models.FeatureState.{Off, On}

sealed trait FeatureState extends Product with Serializable {
  def meta: FeatureMeta

  def unwrap[A](
      ifOn: (Variables, FeatureMeta) => A,
      ifOff: FeatureMeta => A
  ): A = this match {
    case On(variables, meta) => ifOn(variables, meta)
    case Off(meta)           => ifOff(meta)
  }

  def unwrapConst[A](
      ifOn: => A,
      ifOff: => A
  ): A = unwrap((_, _) => ifOn, (_) => ifOff)

  def isOn: Boolean = unwrap((_, _) => true, (_) => false)
}

object FeatureState extends Serializable {
  case class Off(meta: FeatureMeta) extends FeatureState
  case class On(variables: Variables, meta: FeatureMeta) extends FeatureState

  def on(variables: Map[VariableId, Variable], meta: FeatureMeta): FeatureState =
    On(Variables(variables), meta)

  /**
   * Keys each variable by its own id; toMap keeps the last entry per key, so a later variable with
   * a duplicate id replaces an earlier one.
   */
  def on(meta: FeatureMeta, variables: Variable*): FeatureState =
    On(Variables(variables.map(v => v.id -> v).toMap), meta)
}
