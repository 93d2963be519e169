/*
 * Expresses a probability relative to a maximum percent, as its ratio to max times 100.
 */
package io.bidmachine.rollouts.sdk

import io.bidmachine.rollouts.model.Percent

case class Scaled(max: Percent) extends ProbabilityDistribution {

  override def scale(probability: Double): Double = {
    (probability / max.double) * 100.0d
  }
}
