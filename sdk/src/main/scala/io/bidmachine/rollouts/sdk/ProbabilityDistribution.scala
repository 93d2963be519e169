/*
 * Declares a single hook that reshapes a percentage drawn during hash-based sampling.
 */
package io.bidmachine.rollouts.sdk

trait ProbabilityDistribution {
  def scale(probability: Double): Double
}
