/*
 * Maps a sample with its hash to a Matching and exposes hashes.
 */
package io.bidmachine.rollouts.targeting

import io.bidmachine.rollouts.targeting.matching.{ Hash, Matching }

trait MatcherHashed extends (SampleWithHash => Matching) {
  def hashes: Seq[Hash]
}
