/*
 * Wraps one matcher with a single hash, so a sample is evaluated only when Hash.maybeMatches
 * accepts the sample's hash against it; otherwise the result is FoundNoPredicate without calling
 * the matcher.
 */
package io.bidmachine.rollouts.sdk.models

import io.bidmachine.rollouts.targeting.matching.Hash.{allBitsSet, maxWidth}
import io.bidmachine.rollouts.targeting.{MatcherHashed, SampleWithHash}
import io.bidmachine.rollouts.targeting.matching.*
import io.bidmachine.rollouts.targeting.matching.Hash

case class OneRuleMatcher(matcher: Matcher, hash: Hash) extends MatcherHashed {
  override def hashes: Seq[Hash] = Seq(hash)

  override def apply(sample: SampleWithHash): Matching =
    if (Hash.maybeMatches(sample.hash, hash)) matcher(sample)
    else Matching.FoundNoPredicate
}

object OneRuleMatcher {
  /**
   * Ignores the sample and returns RTrue whenever the hash check lets it run.
   */
  val AlwaysTrue: OneRuleMatcher = OneRuleMatcher(_ => Matching.RTrue, allBitsSet(maxWidth))
}
