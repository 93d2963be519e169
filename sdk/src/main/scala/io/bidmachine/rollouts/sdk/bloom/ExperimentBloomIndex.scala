package io.bidmachine.rollouts.sdk.bloom

import io.bidmachine.rollouts.model.FeatureId
import io.bidmachine.rollouts.sdk.models.FeatureStateBuilder
import io.bidmachine.rollouts.targeting.matching.Hash

import org.roaringbitmap.RoaringBitmap

import scala.jdk.CollectionConverters._

/**
 * Bloom-filter-based index for efficient experiment targeting evaluation.
 *
 * This index uses a two-phase filtering approach:
 * 1. Feature filtering: Include experiments for the specified feature IDs
 * 2. Targeting elimination: Remove experiments marked by the bitmaps of the hash bits that are set
 *
 * @param hashBitSets
 *   Bitmaps indexed by bit position. Each bitmap tracks which experiments will be eliminated when
 *   that bit is set
 * @param featureStateBuilders
 *   Mapping from experiment index to builder that creates FeatureState for matching experiments
 * @param builderFeatureIds
 *   List of feature IDs corresponding to each experiment (for feature ID filtering)
 */
private[bloom] case class ExperimentBloomIndex(
    hashBitSets: Vector[RoaringBitmap],
    featureStateBuilders: Vector[FeatureStateBuilder],
    builderFeatureIds: Vector[FeatureId]) {

  /**
   * Inverted index for fast feature ID lookups. Maps each feature ID to a bitmap of experiment
   * indices.
   */
  private val featureIdToBitmap: Map[FeatureId, RoaringBitmap] =
    // Indices are positions in `builderFeatureIds`, so they are only meaningful if it stays
    // aligned with `featureStateBuilders`.
    builderFeatureIds.zipWithIndex
      .groupBy(_._1) // zipWithIndex creates pairs of (featureId, index)
      .view
      .mapValues { indices =>
        val bm = new RoaringBitmap()
        indices.foreach(tuple => bm.add(tuple._2)) // tuple._2 is the index
        bm.runOptimize() // Compress
        bm
      }
      .toMap

  /**
   * Prepares a bitmap of experiment indices that should be evaluated for the given context.
   *
   * This method performs two filtering steps:
   *   1. Feature filtering: Only include experiments for the specified feature IDs
   *   2. Targeting elimination: Remove experiments whose bitmaps match the set hash bits
   *
   * @param attributesHash
   *   Pre-computed hash of the targeting attributes for bloom filter evaluation
   * @param width
   *   Number of bits to check in the bloom filters
   * @param activeFeatureIds
   *   Set of feature IDs to include in evaluation
   * @return
   *   Bitmap of experiment indices that should be fully evaluated
   */
  def prepareIndices(
      attributesHash: Hash,
      width: Int,
      activeFeatureIds: Set[FeatureId]): RoaringBitmap = {
    val activeFeatureBitmaps =
      activeFeatureIds.flatMap(key => featureIdToBitmap.get(key)).toSeq

    // Early termination
    if (activeFeatureBitmaps.isEmpty) {
      // A fresh bitmap, because callers get the same kind of independent result as in the normal
      // path.
      return new RoaringBitmap()
    }

    // Combine bitmaps with OR operation
    val result: RoaringBitmap = activeFeatureBitmaps match {
      // Clone because `result` is changed in place by `andNot` below; sharing the cached bitmap
      // would permanently strip experiments from `featureIdToBitmap` for all later calls.
      case Seq(single) => single.clone() // Single bitmap is copied directly
      case multiple => org.roaringbitmap.FastAggregation.or(multiple.asJava.iterator)
    }

    // Bitmaps for each set bit position of the hash
    val bitWidth = math.min(width, hashBitSets.length)
    // Capping at `hashBitSets.length` keeps `map(hashBitSets)` from indexing past the vector; hash
    // bits beyond it eliminate nothing.
    val relevantBitmaps =
      (0 until bitWidth).filter(bit => attributesHash.checkBit(bit)).map(hashBitSets)

    relevantBitmaps match {
      case Seq() => // No relevant bitmaps, keep all
      case Seq(single) => result.andNot(single) // Single bitmap
      case multiple =>
        // Unioning the elimination bitmaps first needs one `andNot` pass instead of one per set
        // bit.
        result.andNot(org.roaringbitmap.FastAggregation.or(multiple.asJava.iterator))
    }
    result
  }

}
