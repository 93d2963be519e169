package io.bidmachine.rollouts.model

/**
  * Represents rollout allocation rules within an environment.
  */
case class Rollout(env: EnvironmentId, defaults: List[Variable], allocations: List[Allocation]) {
  def activeAllocations: List[Allocation] = allocations.filter(_.isActive)

  /**
   * False when allocations is empty; it agrees with activeAllocations being non-empty.
   */
  def isActive: Boolean =
    allocations.exists(_.isActive)
}
