/*
 * Pre-filters feature rules with one bitmap per hash bit, then evaluates the surviving rules
 * against a sample to produce each feature's state. `build` flattens features into state builders
 * with one entry per rule hash, and for each bit records the entries whose hash lacks it; it also
 * collects sampling settings, tags, and the experiment and layer indices. `findMatches` narrows
 * candidates by the sample's hash, then runs layer, experiment and classic builders in that order.
 * The first state claimed for a feature id wins. Sampling is computed lazily, at most once per
 * feature per call.
 */
package io.bidmachine.rollouts.sdk.bloom

import io.bidmachine.rollouts.model.{FeatureId, SamplingSettings, SamplingType, Tag}
import io.bidmachine.rollouts.sdk.models.FeatureStateBuilder.{FeatureStateBuilderInner, FeatureStateBuilderOuter}
import io.bidmachine.rollouts.sdk.models.{Experiment, ExperimentAssignment, Feature, FeatureState, FeatureStateBuilder, Layer, LayerAssignment, Lot, Sampling}
import io.bidmachine.rollouts.targeting.SampleWithHash
import io.bidmachine.rollouts.targeting.ast.{Attr, Value}
import io.bidmachine.rollouts.targeting.matching.Hash
import org.roaringbitmap.{FastAggregation, RoaringBitmap}

import scala.collection.mutable
import scala.util.hashing.MurmurHash3
import scala.jdk.CollectionConverters._

case class FeatureBloomIndex(
  hashBitSets: Vector[RoaringBitmap],
  featureStateBuilders: Vector[FeatureStateBuilder],
  featureTags: Map[FeatureId, Set[Tag]],
  hashBuilder: HashBuilder,
  samplingSettings: Map[FeatureId, SamplingSettings],
  experimentIndex: Option[ExperimentIndex] = None,
  layerIndex: Option[LayerIndex] = None
) {

  /**
   * With `AttributePlusFeature` the feature id is appended before hashing, so one attribute value
   * lands in different buckets for different features. `>>> 1` clears the sign bit, giving a value
   * in 0..Int.MaxValue. Non-string values are logged and fall back to true random.
   */
  private def getSampling(featureId: FeatureId, st: SamplingType, v: Value): Sampling =
    v match {
      case Value.StringValue(value) =>
        val hash = st match {
          case SamplingType.Attribute =>           MurmurHash3.stringHash(value)
          case SamplingType.AttributePlusFeature => MurmurHash3.stringHash(value + featureId.value)
        }
        Sampling.HashBased(hash >>> 1)
      case _ =>
        println(s"error while matching feature ${featureId}: Only string attributes are supported for sampling")
        Sampling.TrueRandom
    }

  /**
   * Gives `TrueRandom` when the feature has no sampling settings or the sample lacks the
   * configured attribute.
   */
  private def computeSampling(featureId: FeatureId, attributes: Attr => Option[Value]): Sampling = {
    val attr = for {
      s <- samplingSettings.get(featureId)
      v <- attributes(Attr(s.samplingAttr.value))
    } yield (s.`type`, v)
    attr.map((getSampling(featureId, _, _)).tupled).getOrElse(Sampling.TrueRandom)
  }

  /**
   * Holds every entry index from 0 until the builder count. `prepareIndices` clones it because
   * `andNot` mutates in place.
   */
  private lazy val allIndicesBitmap: RoaringBitmap = {
    val bm = new RoaringBitmap()
    bm.add(0L, featureStateBuilders.length)
    bm.runOptimize()
    bm
  }

  /**
   * An entry survives only if its rule hash has every bit, below `width`, that the attributes hash
   * has. For example, if the attributes hash sets bits 1 and 4, entries found in `hashBitSets(1)`
   * or `hashBitSets(4)` are removed. `width` is capped by the bitmap count, so indexing never runs
   * past the vector.
   */
  private def prepareIndices(attributesHash: Hash): RoaringBitmap = {
    val width = math.min(hashBuilder.width, hashBitSets.size)
    val relevantBitmaps = (0 until width)
      .filter(attributesHash.checkBit)
      .map(hashBitSets)

    val result = allIndicesBitmap.clone()
    if (relevantBitmaps.length == 0) {
      // nothing to exclude
    } else if (relevantBitmaps.length == 1) {
      result.andNot(relevantBitmaps.head)
    } else { // accumulate OR and apply once
      val nonMatchingBm = FastAggregation.or(relevantBitmaps.iterator.asJava)
      result.andNot(nonMatchingBm)
    }
    result
  }

  def findMatches(attributes: SampleWithHash,
                  experiments: ExperimentAssignment,
                  layers: LayerAssignment
  ): Lot.State = {

    val classicFeatureIndices = prepareIndices(attributes.hash)

    val (layerIndices, layerStateBuilders) =
      layerIndex match {
        // Only variants already selected in the layer assignment are passed to the layer index for
        // narrowing.
        case Some(li) if layers.featureStates.nonEmpty =>
          val activeVariantLabels = layers.featureStates.values.map(_.selectedVariantLabel)
          li.prepareIndices(attributes.hash, hashBuilder.width, activeVariantLabels) -> li.featureStateBuilders
        case _ => new RoaringBitmap() -> Vector.empty
      }

    val (experimentIndices, experimentStateBuilders) =
      experimentIndex match {
        case Some(expIndex) if experiments.nonEmpty =>
          // Only the assigned variants take part, and the hash narrows none of them: a failed
          // experiment rule still claims its feature with the off state.
          expIndex.prepareIndices(attributes.hash, 0, experiments.toSet) -> expIndex.featureStateBuilders
        case _ if experiments.isEmpty => new RoaringBitmap() -> Vector.empty
        // The bitmap covers every built entry, so no hash narrowing applies on this path.
        case _ =>
          // experiments are present but there is no experiment index, so evaluate them here
          val builders = experiments
            .iterator
            .flatMap { case (id, variant) =>
              variant.featureStateBuilders(id, featureTags.getOrElse(id, Set.empty))
            }
            .toVector
          Bitmap.fill(_.add(0L, builders.length)) -> builders
      }

    // With no candidate anywhere, the result is empty and no rule is run.
    if (layerIndices.isEmpty && experimentIndices.isEmpty && classicFeatureIndices.isEmpty)
      Map.empty
    else {
      val seenFeatureIds  = mutable.HashSet[FeatureId]()
      val samplingCache   = mutable.HashMap[FeatureId, Sampling]()
      val resultBuilder   = Map.newBuilder[FeatureId, FeatureState]

      // Does nothing once a feature id has been claimed. A `None` from the rule matcher counts as
      // no match. An inner builder whose `computeState` gives `None`, or an outer builder that
      // matches with no `onState`, leaves the feature unclaimed so a later builder may claim it. A
      // failed outer rule always claims the off state.
      def matchFeature(builder: FeatureStateBuilder): Unit =
        if (!seenFeatureIds(builder.featureId)) {
          builder match {
            case FeatureStateBuilderInner(featureId, ruleMatcher, computeState) =>
              if (ruleMatcher(attributes).getOrElse(false)) {
                val sampling = samplingCache.getOrElseUpdate(featureId, computeSampling(featureId, attributes))
                computeState(sampling).foreach { fs =>
                  resultBuilder += (featureId -> fs)
                  seenFeatureIds += featureId
                }
              }
            case FeatureStateBuilderOuter(featureId, ruleMatcher, onState, offState) =>
              if (ruleMatcher(attributes).getOrElse(false)) {
                onState.foreach { fs =>
                  resultBuilder += (featureId -> fs)
                  seenFeatureIds += featureId
                }
              } else {
                resultBuilder += (featureId -> offState)
                seenFeatureIds += featureId
              }
          }
        }

      layerIndices.forEach { (idx: Int) => matchFeature(layerStateBuilders(idx))}
      // Every feature assigned by a layer is blocked from here on, even if no layer builder
      // produced a state for it. Experiment and classic builders therefore cannot set it.
      seenFeatureIds ++= layers.featureStates.keySet
      experimentIndices.forEach { (idx: Int) => matchFeature(experimentStateBuilders(idx))}
      classicFeatureIndices.forEach { (idx: Int) => matchFeature(featureStateBuilders(idx)) }

      resultBuilder.result()
    }
  }
}
object FeatureBloomIndex {

  /** Construct Bloom Filter out of provided features
    */
  def build(layers: Vector[Layer],
            experiments: Set[Set[Experiment]],
            features: Iterable[Feature],
            hashBuilder: HashBuilder
  ): FeatureBloomIndex = {
    val featureStateBuilders = features.flatMap(_.featureStateBuilders)

    val hashesAndFeatureStateBuilders = for {
      b <- featureStateBuilders
      h <- b.ruleMatcher.hashes
    } yield h -> b

    // A builder with k hashes appears k times. Each pair's position becomes its entry index in
    // both vectors.
    val hashesWithIdx = hashesAndFeatureStateBuilders.map(_._1).zipWithIndex.toVector
    val featureStateBuildersVector = hashesAndFeatureStateBuilders.map(_._2).toVector

    // The bitmap for bit b holds the entries whose hash lacks b, which is the set `prepareIndices`
    // removes when the sample's hash has b.
    val hashBitSets = Vector.tabulate(hashBuilder.width) { bit =>
      Bitmap.fill { bm =>
        hashesWithIdx.foreach { case (hash, idx) =>
          if (!hash.checkBit(bit))
            bm.add(idx)
        }
      }
    }

    val samplingSettings = features
      .collect { case f if f.samplingSettings.isDefined => f.id -> f.samplingSettings.get }
      .toMap

    // Features without tags map to an empty set.
    val featureTagsMap = features.map(f => f.id -> f.tags.getOrElse(Set.empty)).toMap

    val experimentIdx = ExperimentIndex.build(experiments, hashBuilder, featureTagsMap)
    val layerIdx      = LayerIndex.build(layers, hashBuilder)

    FeatureBloomIndex(hashBitSets, featureStateBuildersVector, featureTagsMap, hashBuilder, samplingSettings, experimentIdx, layerIdx)
  }

}
