package io.bidmachine.rollouts.targeting

import io.bidmachine.rollouts.targeting.matching._

case class Matcher(
  matchFunc: Sample => Matching,
  hashes: Seq[Hash]      = Seq.empty
) extends (Sample => Matching) {

  def apply(sample: Sample): Matching =
    // An empty hash list means no sharding, so the predicates always decide.
    if (hashes.isEmpty) {
      // Unsharded Matcher
      matchFunc.apply(sample)
    } else {
      // Check the Sharded Matcher
      sample.hash match {
        case Some(hash) =>
          // One possibly matching shard hash is enough to run the predicates; otherwise they are
          // skipped and FoundNoPredicate is returned.
          hashes.find(h => Hash.maybeMatches(hash, h)) match {
            case Some(h) =>
              matchFunc.apply(sample)
            case None =>
              Matching.FoundNoPredicate
          }
        case None =>
          // If Hash is not present in the sample, we might not be able
          // to exclude this from the rollout. We have to check the predicates.
          matchFunc.apply(sample)
      }
    }
}
