/*
 * Represents a feature as either Off or On, where On holds its variables and an optional audience
 * id.
 */
package io.bidmachine.rollouts.sdk

import io.bidmachine.rollouts.model.{ AudienceId, Variable, VariableId }

sealed trait FeatureState extends Product with Serializable

object FeatureState extends Serializable {
  case object Off extends FeatureState
  case class On(variables: Variables, audienceId: Option[AudienceId] = None) extends FeatureState

  /**
   * Builds On from a raw variable map by wrapping it in Variables first.
   */
  def on(variables: Map[VariableId, Variable], audienceId: Option[AudienceId] = None): FeatureState =
    new On(Variables(variables), audienceId)
}
