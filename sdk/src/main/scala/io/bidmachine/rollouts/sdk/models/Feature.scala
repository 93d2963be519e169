/*
 * Works out a feature's state for one sample. It tries a list of state builders in order and keeps
 * the first one that gives a state. The list comes from the layer state if there is one, otherwise
 * from the experiment variant, otherwise from the feature's own builders. When nothing gives a
 * state, the result is the feature switched off. The companion builds the feature from the domain
 * model.
 */
package io.bidmachine.rollouts.sdk.models

import cats.syntax.foldable._
import cats.syntax.option._
import io.bidmachine.rollouts.model.{FeatureDescription, FeatureId, FeatureName, SamplingSettings, SamplingType, ScopeId, Tag}
import io.bidmachine.rollouts.sdk.models.FeatureStateBuilder.{FeatureStateBuilderInner, FeatureStateBuilderOuter}
import io.bidmachine.rollouts.targeting.ast.{Attr, Value}
import io.bidmachine.rollouts.targeting.matching.Matching._
import io.bidmachine.rollouts.targeting.SampleWithHash

import scala.util.hashing.MurmurHash3

final case class Feature(
    id: FeatureId,
    name: FeatureName,
    samplingSettings: Option[SamplingSettings],
    description: Option[FeatureDescription],
    allocations: List[FeatureAllocation],
    experiments: List[FeatureExperiment],
    scope: Option[ScopeId],
    tags: Option[Set[Tag]]
) {
  /**
   * Experiment builders come before allocation builders, so a matching experiment rule wins over
   * any allocation.
   */
  val featureStateBuilders: Seq[FeatureStateBuilder] =
    experiments.flatMap(_.getFeatureStateBuilders) ++ allocations.flatMap(_.getFeatureStateBuilders)

  private def getHash(st: SamplingType, v: Value): Option[Int] = v match {
    case Value.StringValue(value) =>
      st match {
        case SamplingType.Attribute =>
          // The unsigned shift clears the sign bit, so the hash lies in 0..Int.MaxValue; a raw
          // hash of -1 becomes 2147483647.
          Some(MurmurHash3.stringHash(value) >>> 1)
        case SamplingType.AttributePlusFeature =>
          Some(MurmurHash3.stringHash(value + id.value) >>> 1)
      }
    case _ =>
      // For non-string values it prints an error and returns None, so the caller falls back to
      // true random sampling.
      println(
        s"error while matching feature $id: Only string attributes are supported for sampling"
      )
      None
  }

  def calculateFeatureState(
      swh: SampleWithHash,
      experimentVariant: Option[ExperimentVariant],
      layerFeatureState: Option[LayerFeatureState] = None
  ): FeatureState = {
    layerFeatureState
      .map(_.featureStateBuilders(id, tags.orEmpty))
      .orElse(experimentVariant.map(_.featureStateBuilders(id, tags.orEmpty)))
      .getOrElse(featureStateBuilders)
      .collectFirstSome { fsb =>
        fsb match {
          case FeatureStateBuilderInner(_, ruleMatcher, computeFeatureState) =>
            ruleMatcher(swh) match {
              case RTrue =>
                // Hash-based sampling needs sampling settings and a sampled attribute value that
                // hashes; if any is missing, sampling is true random.
                val sampling = samplingSettings
                  .flatMap(s => swh.sample(Attr(s.samplingAttr.value)).map(v => (s.`type`, v)))
                  .flatMap(t => getHash(t._1, t._2).map(Sampling.HashBased))
                  .getOrElse(Sampling.TrueRandom)
                // This may return None, in which case collectFirstSome moves on to the next
                // builder.
                computeFeatureState(sampling)
              case _ => None
            }
          case FeatureStateBuilderOuter(_, ruleMatcher, featureState, offFeatureState) =>
            ruleMatcher(swh) match {
              case RTrue  => featureState
              // A false match stops the search with the off state; any other match result skips
              // this builder.
              case RFalse => offFeatureState.some
              case _      => None
            }
        }
      }
      .getOrElse(FeatureState.Off(FeatureMeta(id)))
  }
}

object Feature {
  def fromDomain(feature: io.bidmachine.rollouts.model.Feature, getMatcher: RuleMatcher.Builder) =
    Feature(
      id = feature.id,
      name = feature.name,
      description = feature.description,
      samplingSettings = feature.samplingSettings.orElse {
        // Without explicit settings, a bare sampling attribute is hashed together with the feature
        // id.
        feature.samplingAttr.map(SamplingSettings(SamplingType.AttributePlusFeature, _))
      },
      allocations = feature.rollouts
        .map(FeatureRollout.fromDomain(feature.id, _, getMatcher, feature.defaults.asMap, feature.tags.getOrElse(Set.empty)))
        .flatMap(_.allocations),
      experiments = feature.experiments.map(FeatureExperiment.fromDomain(feature.id, _, getMatcher, feature.defaults.asMap, feature.tags.getOrElse(Set.empty))),
      scope = feature.scope,
      tags = feature.tags,
    )
}
