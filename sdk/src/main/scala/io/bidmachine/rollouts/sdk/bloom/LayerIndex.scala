/*
 * Builds and queries a bitmap index that picks candidate feature state builders for a set of
 * attributes. build turns every layer variant's features into builders, each with its variant
 * label and index. For each hash bit position it stores the builders having a rule hash with that
 * bit clear. prepareIndices starts from the active variants' builders and drops any builder with a
 * hash lacking a bit that the attributes hash sets.
 */
package io.bidmachine.rollouts.sdk.bloom

import io.bidmachine.rollouts.model.FeatureStatus
import io.bidmachine.rollouts.sdk.models._
import io.bidmachine.rollouts.targeting.matching.Hash
import org.roaringbitmap.{FastAggregation, RoaringBitmap}

import scala.jdk.CollectionConverters._

private[bloom] case class LayerIndex(
                                      hashBitSets: Vector[RoaringBitmap],
                                      featureStateBuilders: Vector[FeatureStateBuilder],
                                      builderVariantLabels: Vector[VariantLabel] // variant label of each builder, by bitmap index
                                    ) {

  /**
   * Groups builder indices by label, e.g. labels [A, B, A] give A -> {0, 2} and B -> {1}.
   */
  private val variantLabelToBitmap: Map[VariantLabel, RoaringBitmap] = {
    builderVariantLabels.zipWithIndex
      .groupBy(_._1)
      .view
      .mapValues { indices =>
        Bitmap.fill { bm =>
          indices.foreach { x => bm.add(x._2) }
        }
      }
      .toMap
  }

  def prepareIndices(
                      attributesHash: Hash,
                      width: Int,
                      activeVariantLabels: Iterable[VariantLabel]
                    ): RoaringBitmap = {
    val result = {
      val activeVariantBitmaps = activeVariantLabels
        .flatMap(variantLabelToBitmap.get)
        .toSeq
      activeVariantBitmaps match {
        // When no active label has builders, the result is empty at once and hash filtering is
        // skipped.
        case Seq() =>
          return new RoaringBitmap()
        case Seq(single) =>
          // Cloned because andNot below mutates result in place and would otherwise corrupt the
          // shared map entry.
          single.clone()
        case multiple =>
          FastAggregation.or(multiple.iterator.asJava)
      }
    }

    // Bits past the requested width or past the stored bitmaps are not checked.
    val bitWidth = math.min(width, hashBitSets.length)
    val relevantBitmaps = (0 until bitWidth).filter { bit =>
      attributesHash.checkBit(bit)
    }.map(hashBitSets)
    relevantBitmaps match {
      case Seq() =>
      // nop, result is complete
      case Seq(single) =>
        result.andNot(single)
      case multiple =>
        val nonMatchingBm = FastAggregation.or(multiple.iterator.asJava)
        // E.g. attributes setting bits 0 and 3 remove every builder having some hash with bit 0 or
        // bit 3 clear.
        result.andNot(nonMatchingBm)
    }
    result
  }
}

object LayerIndex {
  import FeatureStateBuilder._

  def build(layers: Vector[Layer], hashBuilder: HashBuilder): Option[LayerIndex] = {
    val labeledBuilders = for {
      layer <- layers
      variant <- layer.allVariants
      (featureId, variantFeature) <- variant.features
      // A feature whose variant yields no matcher produces no builder.
      matcher <- variant.getMatcher(variant.targeting)
      variantLabel = VariantLabel(layer.id, variant.id)
      meta = FeatureMeta(
        featureId,
        variantLabel = Some(variantLabel)
      )
      variantState = Some(
        variantFeature.status match {
          case FeatureStatus.Off => FeatureState.Off(meta)
          case FeatureStatus.On => FeatureState.on(variantFeature.variables, meta)
        })
      // Control falls back to Off when the control variant lacks the feature, and shares the
      // variant's meta.
      controlState = (layer.control.features.get(featureId) match {
        case Some(controlFeature) =>
          controlFeature.status match {
            case FeatureStatus.Off => FeatureState.Off(meta)
            case FeatureStatus.On => FeatureState.on(controlFeature.variables, meta)
          }
        case None =>
          FeatureState.Off(meta)
      })
    } yield FeatureStateBuilderOuter(featureId, matcher, variantState, controlState) -> variantLabel
    // None when no builders were produced.
    Option.when(labeledBuilders.nonEmpty) {
      val (builders, variantLabels) = labeledBuilders.unzip
      val hashesWithIdx = for {
        (b, idx) <- builders.zipWithIndex
        hash <- b.ruleMatcher.hashes
      } yield hash -> idx
      // Bitmap n holds the indices of builders having any hash whose bit n is clear.
      val hashBitSets = Vector.tabulate(hashBuilder.width) { bit =>
        Bitmap.fill { bm =>
          for {
            (hash, idx) <- hashesWithIdx
            if !hash.checkBit(bit)
          } {
            bm.add(idx)
          }
        }
      }
      LayerIndex(hashBitSets, builders, variantLabels)
    }
  }
}
