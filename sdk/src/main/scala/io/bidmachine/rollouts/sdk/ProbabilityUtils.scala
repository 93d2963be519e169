/*
 * Picks experiment variants by drawing a percentage and finding the first cumulative sum that
 * covers it. Hash-based sampling turns a hash into a percentage and passes it through a
 * distribution. True-random sampling uses a thread-local random value unless a test override is
 * set.
 */
package io.bidmachine.rollouts.sdk

import io.bidmachine.rollouts.sdk.models.{Experiment, ExperimentVariant, FeatureExperiment, FeatureVariant, Sampling}

import java.util.concurrent.ThreadLocalRandom

private[sdk] object ProbabilityUtils {

  private[sdk] implicit class FeatureExperimentOps(private val experiment: FeatureExperiment) extends AnyVal {

    def chooseVariant(sampling: Sampling): FeatureVariant = {
      val p     = sampling.generate(Scaled(experiment.traffic))
      // The first sum not below p wins: sums [30, 100] with p = 42.5 give index 1.
      val index = experiment.cumulativeSums.indexWhere(p <= _)
      experiment.samples(index)
    }

  }

  private[sdk] implicit class ExperimentOps(private val experiment: Experiment) extends AnyVal {

    def chooseVariant(): ExperimentVariant = {
      // Plain experiments ignore hashing and draw a fresh value, so repeated calls can pick
      // different variants.
      val p     = Sampling.TrueRandom.generate()
      val index = experiment.cumulativeSums.indexWhere(p <= _)
      experiment.samples(index)
    }

  }

  private[sdk] implicit class SamplingOps(private val sampling: Sampling) extends AnyVal {

    // Produces a value in the range [0, 100)
    def generate(distribution: ProbabilityDistribution = Normal): Double = sampling match {
      case Sampling.HashBased(hash) =>
        val maxHashValue = 1000000
        // Keeps the hash's last six decimal digits as a fraction, then makes it a percentage:
        // 12345678 gives 345678, then 34.5678.
        val probability  = (hash % maxHashValue).toDouble / maxHashValue * 100
        distribution.scale(probability)
      case Sampling.TrueRandom      =>
        testRandomValue match {
          // nextDouble lies in [0, 1), so multiplying by 100 stays inside the stated range.
          case None        => ThreadLocalRandom.current().nextDouble() * 100
          case Some(value) => value
        }
    }

  }

  // When set, replaces the random value produced for TrueRandom sampling
  private[sdk] var testRandomValue: Option[Double] = None

}
