/*
 * Evaluates feature flags for a request context against a namespace snapshot held in a shared Ref.
 * The make constructors acquire a client, load rollouts once into that Ref, and then start a
 * background refresh, while Live reads the Ref on every call. Each match method hashes the
 * context's attributes and picks a lot for it. A holdout lot gets the holdout mark plus plain
 * feature states for features outside experiments; an assignment lot gets layer variants and
 * experiment variants and resolves feature states from them.
 */
package io.bidmachine.rollouts.sdk

import cats.effect.{Async, Concurrent, Ref, Resource, Sync, Temporal}
import cats.syntax.all.*
import io.bidmachine.rollouts.model.{FeatureId, ScopeId}
import io.bidmachine.rollouts.sdk.models.*
import kamon.metric.MetricBuilding

/**
 * All lookups are effectful because each one reads the current namespace snapshot, which the
 * refresh job can replace between calls.
 */
trait Features[F[_]] {

  def matchFeature(featureId: FeatureId, ctx: Context): F[Lot]

  def matchFeatures(ids: List[FeatureId], ctx: Context): F[Lot]

  def matchAllFeatures(ctx: Context): F[Lot]

  def matchScope(scope: ScopeId, ctx: Context): F[Lot]

  def findByTags(tags: String*): F[Seq[Feature]]

  def findById(featureId: FeatureId): F[Option[Feature]]

}

object Features {

  def samplingFor(ctx: Context): Sampling = samplingFor(ctx.key)

  /**
   * The sampling is derived from only the context key and the fixed HoldoutSeed, so the holdout
   * split is tied to the key rather than to the feature being evaluated.
   */
  def samplingFor(key: String): Sampling  = Sampling.HashBased(HoldoutSeed).derive(key)
  private[sdk] val HoldoutSeed            = 1213156420
  /**
   * Added to every holdout lot, so callers can see the holdout through an On state that has empty
   * variables.
   */
  private val HoldoutMark: (FeatureId, FeatureState.On) = FeatureMeta.Holdout.featureId -> FeatureState.On(Variables.Empty, FeatureMeta.Holdout)

  /**
   * Each method reads the Ref once, so a single call works on one consistent snapshot even if a
   * refresh lands during it.
   */
  private[sdk] class Live[F[_]: Sync](namespaceData: Ref[F, NamespaceData]) extends Features[F] {

    /**
     * An unknown featureId adds nothing to the lot, in both the holdout branch and the assignment
     * branch.
     */
    override def matchFeature(featureId: FeatureId, ctx: Context): F[Lot] =
      namespaceData.get.map { data =>
        val hashed = ctx.hash(data.hashBuilder)
        chooseLot(ctx, data) match {
          case holdout: Holdout =>
            holdout.extended {
              // We do not need to track same features twice, so if a feature is used in an experiment
              // it should not be tracked in holdout as well
              if (data.experimentParticipants(featureId)) Map.empty
              else
              // In case of holdout only FeatureState of the feature itself needs to be computed
                data.features
                  .get(featureId)
                  .map(feature => feature.id -> feature.calculateFeatureState(hashed.attributes, None, None))
                  .toMap
            }
          case assignment: Assignment =>
            assignment.extended {
              data.features
                .get(featureId)
                .map { feature =>
                  feature.id -> feature.calculateFeatureState(
                    swh = hashed.attributes,
                    experimentVariant = assignment.experiments.get(featureId),
                    layerFeatureState = assignment.layers.featureStates.get(featureId)
                  )
                }
                .toMap
            }
        }
      }

    /**
     * Unknown ids are dropped by the flatMap over data.features, and duplicate ids collapse in the
     * resulting map.
     */
    override def matchFeatures(ids: List[FeatureId], ctx: Context): F[Lot] =
      namespaceData.get.map { data =>
        val hashed = ctx.hash(data.hashBuilder)

        def evaluate(
          ids: List[FeatureId],
          experiments: ExperimentAssignment,
          layers: LayerAssignment
        ): Map[FeatureId, FeatureState] =
          ids
            .flatMap(data.features.get)
            .map(feature =>
              feature.id -> feature.calculateFeatureState(hashed.attributes, experiments.get(feature.id), layers.featureStates.get(feature.id))
            )
            .toMap

        chooseLot(ctx, data) match {
          case holdout: Holdout =>
            holdout.extended {
              // Experiment participants are filtered out before evaluation, and the rest are
              // evaluated with no experiment variant and no layer state.
              evaluate(ids.filterNot(data.experimentParticipants), ExperimentAssignment.Empty, LayerAssignment.Empty)
            }
          case assignment: Assignment =>
            // Split requested feature ids into two subsets.
            // inLayers    - feature takes part in an active layer and it's state can be resolved
            //               using only a layer
            // outOfLayers - feature is not found in active layers so it's state needs to be resolved
            //               using active experiments
            val (inLayers, outOfLayers) = ids.partition(assignment.layers.featureStates.contains)
            // Features in an active layer get no experiment variant, so only the layer decides
            // their state.
            val inLayersStates = inLayers.flatMap { fid =>
              data.features.get(fid).map { feature =>
                fid -> feature.calculateFeatureState(hashed.attributes, None, assignment.layers.featureStates.get(fid))
              }
            }.toMap
            val outOfLayersStates = evaluate(outOfLayers, assignment.experiments, LayerAssignment.Empty)
            // The two key sets come from a partition and never overlap, so the order of ++ does
            // not change the result.
            assignment.extended(outOfLayersStates ++ inLayersStates)
        }
      }

    /**
     * Covers every feature through the bloom index, not just the requested ids.
     */
    override def matchAllFeatures(ctx: Context): F[Lot] =
      namespaceData.get.map { data =>
        val hashed = ctx.hash(data.hashBuilder)
        chooseLot(ctx, data) match {
          case holdout: Holdout =>
            holdout.extended {
              data
                .bloomIndex
                .findMatches(hashed.attributes, ExperimentAssignment.Empty, LayerAssignment.Empty)
                .filterNot { case (fid, _) => data.experimentParticipants(fid) }
            }
          case assignment: Assignment =>
            val results = data.bloomIndex.findMatches(hashed.attributes, assignment.experiments, assignment.layers)
            // Calculate and include layer features that are not already present in the results
            val layerFallback = assignment.layers.featureStates.collect {
              case (fid, lfs) if !results.contains(fid) =>
                data.features.get(fid).map(feature => fid -> feature.calculateFeatureState(hashed.attributes, None, Some(lfs)))
            }.flatten
            assignment.extended(results ++ layerFallback)
        }
      }

    override def matchScope(scope: ScopeId, ctx: Context): F[Lot] =
      namespaceData.get.map { data =>
        val hashed = ctx.hash(data.hashBuilder)

        def evaluate(
          experiments: ExperimentAssignment,
          layers: LayerAssignment
        ): Map[FeatureId, FeatureState] =
          // A scope with no index yields an empty map, so the lot holds only the holdout mark or
          // the assignment's base content.
          data.bloomIndicesByScope.get(scope).fold(Map.empty[FeatureId, FeatureState]) {
            _.findMatches(hashed.attributes, experiments, layers)
          }

        chooseLot(ctx, data) match {
          case holdout: Holdout =>
            holdout.extended {
              evaluate(ExperimentAssignment.Empty, LayerAssignment.Empty).filterNot { case (fid, _) =>
                data.experimentParticipants(fid)
              }
            }

          case assignment: Assignment =>
            // Layers and experiments are narrowed to the scope so that features outside it cannot
            // appear through the fallbacks here and in the index.
            val scopedLayers = assignment.layers.forScope(scope, data.features)
            // Experiments whose feature is absent from data.features, or has no scope, are dropped
            // along with those in other scopes.
            val results      = evaluate(assignment.experiments.filter { case (fid, _) => data.features.get(fid).flatMap(_.scope).contains(scope) }, scopedLayers)
            val layerFallback = scopedLayers.featureStates.collect {
              case (fid, lfs) if !results.contains(fid) =>
                data.features.get(fid).map(feature => fid -> feature.calculateFeatureState(hashed.attributes, None, Some(lfs)))
            }.flatten
            assignment.extended(results ++ layerFallback)
        }
      }

    /**
     * Holdout is decided before any layer or experiment draw, so a holdout context never receives
     * layer or experiment variants.
     */
    private def chooseLot(ctx: Context, data: NamespaceData): Lot = {
      val sampling = samplingFor(ctx)
      // Holdout traffic allocation
      if (sampling.traffic() <= data.holdoutPercent) Holdout(Map(HoldoutMark))
      else Assignment(assignLayerVariants(sampling, data.layers), assignExperiments(sampling, data.experimentGroups), Map.empty)
    }

    /**
     * A group yields at most one experiment. The draw is derived from the id of the group's head,
     * so the head chosen by Set iteration order also decides which id seeds the draw.
     */
    private def assignExperiments(sampling: Sampling, groups: Set[Set[Experiment]]): ExperimentAssignment = {
      def getExperimentFromGroup(group: Set[Experiment], sampling: Sampling): Option[Experiment] = {
        val traffic = sampling.deriveForId(group.head.id.value).traffic()

        // For a single member, a draw below its traffic selects it; with traffic 30, a draw of
        // 29.9 selects it and a draw of 30 does not.
        if (group.size == 1) {
          Option.when(traffic < group.head.traffic.double)(group.head)
        } else {
          val totalTraffic  = group.foldLeft(0.0d)((v, e) => v + e.traffic.double)
          // The draw is compared against the summed traffic of all members, so each member keeps
          // its own share. With traffic 30 and 20 (total 50), a draw of 10 picks the first member in
          // iteration order, a draw of 40 the second, and a draw of 60 none.
          // Traffic wasn't allocated for this group
          if (traffic >= totalTraffic) None
          else {
            // Find the experiment whose cumulative traffic range covers the drawn traffic
            def loop(remaining: Set[Experiment], cumulativeTraffic: Double): Option[Experiment] =
              if (remaining.isEmpty) None
              else {
                val head                 = remaining.head
                val newCumulativeTraffic = cumulativeTraffic + head.traffic.double
                if (traffic < newCumulativeTraffic) Some(head)
                else loop(remaining.tail, newCumulativeTraffic)
              }
            loop(group, 0.0d)
          }
        }
      }

      groups
        .filter(_.nonEmpty)
        .flatMap(group => getExperimentFromGroup(group, sampling))
        .flatMap { e =>
          // Each chosen experiment picks its variant once, and all its features share it; if two
          // experiments list the same feature, toMap keeps the one added later.
          val variant = e.chooseVariant()
          e.features.map(_ -> variant)
        }
        .toMap
    }

    /**
     * Each layer takes an independent draw derived from its id. Layers are processed in vector
     * order, and the map builder keeps the last entry for a key, so a feature that appears in
     * several layers gets its state from the later layer.
     */
    private def assignLayerVariants(sampling: Sampling, layers: Vector[Layer]): LayerAssignment = {
      val featureStates              = Map.newBuilder[FeatureId, LayerFeatureState]
      val selectedLayerVariantLabels = Vector.newBuilder[VariantLabel]

      layers.foreach { layer =>
        val traffic                                = sampling.derive(layer.id.value).traffic()
        // The first variant whose upper boundary is at or above the draw wins; with boundaries 30
        // and 60, a draw of 45 selects the second, and a draw above 60 falls back to control.
        val selectedVariant: LayerVariant          = layer.allVariants.find(traffic <= _.rangeUpperBoundary).getOrElse(layer.control)
        val selectedVariantLabel: VariantLabel     = VariantLabel(layer.id, selectedVariant.id)
        val controlFeatures: Map[FeatureId, LayerVariantFeature] = layer.control.features
        selectedLayerVariantLabels += selectedVariantLabel
        selectedVariant.features.foreach { case (featureId, feature) =>
          featureStates += featureId -> LayerFeatureState(
            selectedVariantLabel = selectedVariantLabel,
            selectedVariant = selectedVariant,
            variantFeature = feature,
            controlFeature = controlFeatures.get(featureId)
          )
        }
        // Control features that the selected variant does not override still get a state, using
        // the control feature as the variant feature, so each feature in the layer's control is
        // covered.
        controlFeatures.foreach { case (featureId, feature) =>
          if (!selectedVariant.features.contains(featureId)) {
            featureStates += featureId -> LayerFeatureState(
              selectedVariantLabel = selectedVariantLabel,
              selectedVariant = selectedVariant,
              variantFeature = feature,
              controlFeature = Some(feature)
            )
          }
        }
      }

      LayerAssignment(selectedLayerVariantLabels.result(), featureStates.result())
    }

    override def findByTags(tags: String*): F[Seq[Feature]] = {
      // Any single matching tag name is enough; an empty argument list matches nothing, and
      // features whose tags are empty are skipped.
      val anyOfTags = tags.toSet
      namespaceData.get.map { data =>
        data.features.values.filter(_.tags.exists(_.exists(tag => anyOfTags(tag.name.value)))).toSeq
      }
    }

    override def findById(featureId: FeatureId): F[Option[Feature]] =
      namespaceData.get.map(_.features.get(featureId))

  }

  /**
   * The Ref starts empty, and loadRollouts runs inside acquisition, so Features is handed out only
   * after the first load, and a failing load fails acquisition. The refresh fiber waits one
   * interval first, since the load has just run, and it is cancelled when the resource is
   * released.
   */
  def make[F[_]: Async](config: FeaturesConfig, makeClient: FeaturesConfig => Resource[F, RolloutsClient[F]]): Resource[F, Features[F]] =
    makeClient(config).flatMap { client =>
      Resource.eval(Ref.of[F, NamespaceData](NamespaceData.empty)).flatMap { namespaceData =>
        val cacheJob = new RolloutsCacheJob[F](client, namespaceData, config.indexedAttributes)
        for {
          _ <- Resource.eval(cacheJob.loadRollouts)
          _ <- Concurrent[F].background(
                 Temporal[F].sleep(config.updateInterval) *>
                   cacheJob.updateRollouts(config.updateInterval)
               )
        } yield new Features.Live(namespaceData)
      }
    }

  /**
   * Builds a Kamon-metered client from the client config, namespace id and environment id in
   * config, then delegates to the other make.
   */
  def make[F[_]: Async](config: FeaturesConfig, metricBuilding: MetricBuilding): Resource[F, Features[F]] =
    make(config, c => RolloutsClient.makeKamonMetered[F](c.clientConfig, c.namespaceId, c.environmentId, metricBuilding))

}
