package io.bidmachine.rollouts.sdk.models

import io.bidmachine.rollouts.model.{FeatureId, VariableId}

/**
  * Represents the result of computing feature assignments for a user.
  */
sealed trait Lot {

  /**
    * Result of computed features for the user.
    */
  def state: Lot.State

  /**
    * Tells which layers are participating in this lot.
    */
  def layers: LayerAssignment

  /**
    * Tells which experiments are participating in this lot.
    */
  def experiments: ExperimentAssignment

  def isOn(id: FeatureId): Boolean = state.get(id).exists(_.isOn)

  /**
   * A feature absent from state counts as off, so isOff is true for unknown ids.
   */
  def isOff(id: FeatureId): Boolean = !isOn(id)

  // Only features that are switched on carry variables
  def valueOf[A: Variables.Decode](id: FeatureId, varId: VariableId): Option[A] =
    state.get(id).collect { case FeatureState.On(v, _) => v }.flatMap(_.get[A](varId))

  def valueOf[A: Variables.Decode](id: FeatureId, varId: VariableId, fallback: A): A =
    valueOf[A](id, varId).getOrElse(fallback)

  def variantLabelFor(id: FeatureId): Option[VariantLabel] = state.get(id).flatMap(_.meta.variantLabel)

  /**
   * Ids follow the order of layers.labels.
   */
  def variantComboIds: Seq[Int] = layers.labels.map(_.comboId)

  def extended(other: Lot.State): Lot

}

object Lot {
  type State = Map[FeatureId, FeatureState]
}

/**
  * Special case when the user is disabled all remote-config features.
  */
final case class Holdout(state: Lot.State) extends Lot {
  def layers: LayerAssignment = LayerAssignment.Empty
  def experiments: ExperimentAssignment = ExperimentAssignment.Empty

  /**
   * Entries in other replace existing ones with the same FeatureId, and the holdout stays a
   * Holdout, so it still reports no layers or experiments.
   */
  override def extended(other: Lot.State): Lot = copy(state ++ other)

  // A holdout always reports the single combo id 0
  override val variantComboIds: Seq[Int] = Seq(0)
}

object Holdout {
  val Empty: Holdout = Holdout(Map.empty)
}

final case class Assignment(layers: LayerAssignment, experiments: ExperimentAssignment, state: Lot.State) extends Lot {
  /**
   * Keys in other override existing state entries, while layers and experiments are kept as they
   * are.
   */
  override def extended(other: Lot.State): Lot = copy(state = state ++ other)
}

object Assignment {
  val Empty: Assignment = Assignment(LayerAssignment.Empty, ExperimentAssignment.Empty, Map.empty)
}
