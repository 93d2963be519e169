package io.bidmachine.rollouts.sdk

import eu.timepit.refined.auto.*
import io.bidmachine.rollouts.model.{FeatureId, ScopeId, Tag, TagName}
import io.bidmachine.rollouts.sdk.api.NamespaceViewRes
import io.bidmachine.rollouts.sdk.bloom.{FeatureBloomIndex, HashBuilder}
import io.bidmachine.rollouts.sdk.models.*

/** Aggregated view of a single namespace.
  * Contains just enough data to perform evaluation for the namespace.
  *
  * Consists of:
  *   - experiment groups - see [[NamespaceData#groupExperimentsBySharedFeatures]]
  *     for what [[experimentGroups]] are.
  *   - hash builder built from the namespace attributes
  *   - features (the one that belong to the namespace)
  *   - layers and holdout percent
  *
  */
private[sdk] class NamespaceData(
    val experimentGroups: Set[Set[Experiment]],
    val features: Map[FeatureId, Feature],
    val hashBuilder: HashBuilder,
    val layers: Vector[Layer],
    val holdoutPercent: Double = 1.0
) {
  private val byScope: Map[ScopeId, List[Feature]] = features
    .groupBy(_._2.scope)
    .collect { case (Some(scope), fs) =>
      scope -> fs.values.toList
    }
    .withDefaultValue(List.empty)

  /** Bloom index for namespace features */
  val bloomIndex: FeatureBloomIndex = FeatureBloomIndex.build(
    layers = layers,
    experiments = experimentGroups,
    features = features.values,
    hashBuilder = hashBuilder
  )

  /** Bloom indices per scope, built from the features of that scope */
  val bloomIndicesByScope: Map[ScopeId, FeatureBloomIndex] =
    // Only features with a scope appear here, and the mapped result drops the default, so an
    // unknown scope has no entry.
    byScope.map { case (scope, scopeFeatures) =>
      val isFeatureInScope      = scopeFeatures.map(_.id).toSet
      // An experiment group is kept whole if any one of its experiments belongs to the scope.
      val experimentGroups      = this.experimentGroups.filter(_.exists(_.scope.contains(scope)))
      // A layer is kept if at least one of its features is in this scope.
      val scopeLayers           = layers.filter(_.featureIds.exists(isFeatureInScope))
      scope -> FeatureBloomIndex.build(scopeLayers, experimentGroups, scopeFeatures, hashBuilder)
    }

  /** All features participating in experiments.
    * Union of the features of the explicit experiments, of the layer variants,
    * and of the features tagged as unrefined.
    */
  val experimentParticipants: Set[FeatureId] = {
    // Layer variant features count as participants even when they are missing from features.
    val layerFeatures               = layers.flatMap(_.allVariants.flatMap(_.features.keys)).toSet
    val explicitExperimentFeatures  = experimentGroups.flatten.flatMap(_.features)
    val unrefinedExperimentFeatures =
      features.collect {
        case (fid, f) if f.tags.exists(_.contains(NamespaceData.Unrefined)) => fid
      }.toSet
    explicitExperimentFeatures ++ layerFeatures ++ unrefinedExperimentFeatures
  }

}

object NamespaceData {

  val empty: NamespaceData = NamespaceData(Set.empty, Map.empty, HashBuilder.from(Seq.empty))

  /** Features carrying this tag are counted as experiment participants. */
  private val Unrefined: Tag = Tag(TagName("unrefined"))

  def apply(view: NamespaceViewRes, indexedAttributes: Seq[IndexAttr]): NamespaceData = {
    val (matcher, hashBuilder) = RuleMatcher.build(view.attributes, indexedAttributes)
    val features               = view.features.view.map(f => f.id -> Feature.fromDomain(f, matcher)).toMap
    val experiments            = view.experiments.map { ev =>
      Experiment(
        ev.id,
        ev.traffic,
        ev.targeting,
        ev.features.toSet,
        ev.variants.map(ExperimentVariant.from(ev.id, ev.targeting, _, matcher)),
        ev.scope
      )
    }
    val apiLayers              = view.layers.getOrElse(Vector.empty)
    val layers                 = apiLayers.map(Layer.fromApi(_, matcher))
    // A missing holdout becomes 1.0 and missing layers become empty, matching the constructor
    // defaults.
    NamespaceData(experiments, features, hashBuilder, layers, view.holdoutPercent.getOrElse(1.0))
  }

  def apply(
      experiments: Iterable[Experiment],
      features: Map[FeatureId, Feature],
      hashBuilder: HashBuilder,
      layers: Vector[Layer] = Vector.empty,
      holdoutPercent: Double = 1.0
  ): NamespaceData =
    new NamespaceData(groupExperimentsBySharedFeatures(experiments), features, hashBuilder, layers, holdoutPercent)

  /** Group experiments by shared features of its variations.
    * Experiments that are connected through shared features, directly or
    * transitively, end up in the same group.
    *
    * For instance, having features and experiments like this:
    * {{{
    * Exp1 { f1, f2 }
    * Exp2 {     f2, f3 }
    * Exp3 {         f3, f4 }
    * Exp4 {                 f5 }
    * }}}
    * Will result in 2 groups of experiments:
    * {{{
    * Group1 { Exp1, Exp2, Exp3 }
    * Group2 { Exp4 }
    * }}}
    */
  private[sdk] def groupExperimentsBySharedFeatures(experiments: Iterable[Experiment]): Set[Set[Experiment]] = {
    val featureToExperiments = experiments
      .flatMap { e => e.features.map(_ -> e) }
      .groupMap(_._1)(_._2)

    experiments
      .foldLeft(Set.empty[Set[Experiment]]) { case (groups, experiment) =>
        // All the experiments that share at least one feature with the new one
        val connectedExperiments = experiment.features.flatMap(featureToExperiments(_))
        // Every existing group sharing an experiment with connectedExperiments is merged into one.
        // This is how transitive links join groups: with {Exp1, Exp2} already grouped, Exp3 {f3,
        // f4} connects to {Exp2, Exp3}, and the result becomes {Exp1, Exp2, Exp3}.
        val (connected, separate) = groups.partition(_.intersect(connectedExperiments).nonEmpty)
        // An experiment without features gives an empty connected set, so it joins no group and an
        // empty group is added instead.
        separate + connected.foldLeft(connectedExperiments)(_ ++ _)
      }
  }

}
