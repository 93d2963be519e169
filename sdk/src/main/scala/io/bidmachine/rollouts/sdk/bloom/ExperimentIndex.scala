/*
 * Indexes feature state builders by position so candidate builders for a request can be picked
 * with bitmap operations. build flattens experiments into builders, each paired with its feature
 * id and variant, and records per hash bit which builders have any hash with that bit clear.
 * prepareIndices unions the bitmaps of active pairs, then drops builders flagged for any bit set
 * in the attributes hash, returning positions into featureStateBuilders.
 */
package io.bidmachine.rollouts.sdk.bloom

import io.bidmachine.rollouts.model.{FeatureId, Tag}
import io.bidmachine.rollouts.sdk.models.{Experiment, ExperimentVariant, FeatureStateBuilder}
import io.bidmachine.rollouts.targeting.matching.Hash
import org.roaringbitmap.{FastAggregation, RoaringBitmap}

import scala.jdk.CollectionConverters._

private[bloom] case class ExperimentIndex(
    hashBitSets: Vector[RoaringBitmap],
    featureStateBuilders: Vector[FeatureStateBuilder],
    builderFeatureIds: Vector[(FeatureId, ExperimentVariant)]) {
  // all feature bitmaps are disjoint, cardinality = number of all prepared builders
  private val featureIdToBitmap: Map[(FeatureId, ExperimentVariant), RoaringBitmap] =
    // Groups builder positions by pair, e.g. pairs [a, b, a] give a to {0, 2} and b to {1}.
    builderFeatureIds.zipWithIndex.groupBy(_._1).view.mapValues { indices =>
      Bitmap.fill { bm =>
        indices.foreach { case (_, idx) =>
          bm.add(idx)
        }
      }
    }.toMap

  def prepareIndices(attributesHash: Hash, width: Int, activeFeatureIds: Set[(FeatureId, ExperimentVariant)]): RoaringBitmap = {

    val activeFeatureBitmaps = activeFeatureIds.flatMap(featureIdToBitmap.get).toSeq
    // Active pairs unknown to the index contribute nothing, so this yields an empty result.
    if (activeFeatureBitmaps.isEmpty) return new RoaringBitmap()
    val result = activeFeatureBitmaps match {
      // Cloned because andNot below mutates result, and this bitmap belongs to the index.
      case Seq(single) => single.clone()
      case many        => FastAggregation.or(many.iterator.asJava)
    }

    // Hash bits past the stored bitmaps are ignored.
    val bitWidth = math.min(width, hashBitSets.length)
    // bitmaps of builders that don't match the set bits of the attributes hash
    val relevantBitmaps = (0 until bitWidth).filter(attributesHash.checkBit).map(hashBitSets)
    relevantBitmaps match {
      case Seq()       => result
      case Seq(single) =>
        result.andNot(single)
        result
      case many        =>
        val nonMatchingBm = FastAggregation.or(many.iterator.asJava)
        result.andNot(nonMatchingBm)
        result
    }
  }

}

object ExperimentIndex {

  def build(
      experiments: Set[Set[Experiment]],
      hashBuilder: HashBuilder,
      featureTags: Map[FeatureId, Set[Tag]]): Option[ExperimentIndex] = {

    // Features absent from featureTags get an empty tag set instead of failing the lookup.
    val tagsOrEmpty                                    = featureTags.withDefaultValue(Set.empty)
    val buildersWithFeatureIds: Vector[(FeatureStateBuilder, (FeatureId, ExperimentVariant))] =
      experiments.flatten.toVector.flatMap { experiment =>
        for {
          variant   <- experiment.variants
          featureId <- experiment.features
          builder   <- variant.featureStateBuilders(featureId, tagsOrEmpty(featureId))
        } yield builder -> (featureId -> variant)
      }
    // None when no experiment produces a builder.
    Option.when(buildersWithFeatureIds.nonEmpty) {
      val (builders, featureIds) = buildersWithFeatureIds.unzip

      // A builder may carry several hashes, each paired with that builder's position.
      val hashesWithIdx: Vector[(Hash, Int)] = builders.zipWithIndex.flatMap { case (b, idx) =>
        b.ruleMatcher.hashes.map(hash => hash -> idx)
      }

      // A builder whose only hash has bit 1 clear is added to bitmap 1 and no bitmap where its bit
      // is set.
      val hashBitSets = Vector.tabulate(hashBuilder.width) { bit =>
        Bitmap.fill { bm =>
          hashesWithIdx.foreach { case (hash, idx) =>
            if (!hash.checkBit(bit)) bm.add(idx) // inverting the logic here
          }
        }
      }
      ExperimentIndex(hashBitSets, builders, featureIds)
    }
  }

}
