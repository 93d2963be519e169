/*
 * Declares a feature service as a ZIO module, with its interface, a live layer and accessors that
 * take the service from the environment. The live layer builds a LiveFeatureService from an
 * EtcdRepo.Repo and a Logger[String]. Each accessor calls the matching Service method, so callers
 * need a FeatureService environment, usually supplied by providing live.
 */
package io.bidmachine.rollouts.feature

import io.bidmachine.rollouts.common.models.{KeyAlreadyExists, KeyNotFound}
import io.bidmachine.rollouts.model.{Experiment, Feature, FeatureId, NamespaceId}
import io.bidmachine.rollouts.storage.etcd.EtcdRepo
import zio.logging.{Logger, Logging}
import zio.{Has, IO, UIO, URIO, ZIO, ZLayer}

object FeatureService {
  /**
   * This Has-wrapped alias is the environment type that every accessor below requires.
   */
  type FeatureService = Has[FeatureService.Service]

  /**
   * Only create, update and updateExperiments have typed errors; the rest are UIO, so they carry
   * no typed failure.
   */
  trait Service {
    def create(namespaceId: NamespaceId, feature: Feature): IO[KeyAlreadyExists, Unit]

    def delete(namespaceId: NamespaceId, featureId: FeatureId): UIO[Unit]

    def findBy(namespaceId: NamespaceId): UIO[List[Feature]]

    def findBy(namespaceId: NamespaceId, featureId: FeatureId): UIO[Option[Feature]]

    def findExperiments(namespaceId: NamespaceId, featureId: FeatureId): UIO[List[Experiment]]

    def update(namespaceId: NamespaceId, feature: Feature): IO[KeyNotFound, Unit]

    def updateExperiments(namespaceId: NamespaceId, featureId: FeatureId, experiments: List[Experiment]): IO[KeyNotFound, Unit]
  }

  /**
   * Building the layer has error type Nothing, and each build makes one LiveFeatureService.
   */
  val live: ZLayer[EtcdRepo.EtcdRepo with Logging, Nothing, FeatureService] = {
    ZLayer.fromServices[EtcdRepo.Repo, Logger[String], FeatureService.Service] { (etcdRepo, logger) =>
      new LiveFeatureService(etcdRepo, logger)
    }
  }

  def create(namespaceId: NamespaceId, feature: Feature): ZIO[FeatureService, KeyAlreadyExists, Unit] =
    // Here get takes the Service out of Has, and the service's KeyAlreadyExists error passes
    // through unchanged.
    ZIO.accessM[FeatureService](_.get.create(namespaceId, feature))

  def delete(namespaceId: NamespaceId, featureId: FeatureId): URIO[FeatureService, Unit] =
    ZIO.accessM[FeatureService](_.get.delete(namespaceId, featureId))

  def findBy(namespaceId: NamespaceId): URIO[FeatureService, List[Feature]] =
    ZIO.accessM[FeatureService](_.get.findBy(namespaceId))

  /**
   * This two-argument overload yields an Option instead of a typed error.
   */
  def findBy(namespaceId: NamespaceId, featureId: FeatureId): URIO[FeatureService, Option[Feature]] =
    ZIO.accessM[FeatureService](_.get.findBy(namespaceId, featureId))

  def findExperiments(namespaceId: NamespaceId, featureId: FeatureId): URIO[FeatureService, List[Experiment]] =
    ZIO.accessM[FeatureService](_.get.findExperiments(namespaceId, featureId))

  def update(namespaceId: NamespaceId, feature: Feature): ZIO[FeatureService, KeyNotFound, Unit] =
    ZIO.accessM[FeatureService](_.get.update(namespaceId, feature))

  def updateExperiments(
      namespaceId: NamespaceId,
      featureId: FeatureId,
      experiments: List[Experiment]
  ): ZIO[FeatureService, KeyNotFound, Unit] =
    // The experiments list is passed on exactly as given.
    ZIO.accessM[FeatureService](_.get.updateExperiments(namespaceId, featureId, experiments))

}
