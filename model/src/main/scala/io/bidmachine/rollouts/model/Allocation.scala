package io.bidmachine.rollouts.model

import io.bidmachine.rollouts.targeting.ast.Rule

/**
 * Targeting holds the rules of the audience; without them the allocation targets everyone.
 */
case class Allocation(audience: AudienceId, defaults: List[Variable], traffic: Percent, targeting: List[Rule] = Nil) {
  /**
   * Samplings are derived per audience, so two allocations of one audience sample alike.
   */
  def label: AllocationLabel = AllocationLabel(audience.value)

  def isActive: Boolean = traffic.value > 0.0
}
