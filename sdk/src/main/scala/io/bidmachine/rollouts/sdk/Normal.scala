/*
 * Leaves a probability unchanged, so scaling under this distribution is the identity.
 */
package io.bidmachine.rollouts.sdk

case object Normal extends ProbabilityDistribution {
  def scale(probability: Double): Double = probability
}
