/*
 * Stores features in etcd under keys of the form namespace/<namespace>/feature/<feature>. Each
 * operation logs first and then makes its etcd calls. A namespace listing is a range read over the
 * shared key prefix. Updates fail with KeyNotFound when the feature is absent, and
 * updateExperiments goes through update after rewriting the experiment list.
 */
package io.bidmachine.rollouts.feature

import io.bidmachine.rollouts.common.models.{KeyAlreadyExists, KeyNotFound}
import zio.logging.Logger
import io.bidmachine.rollouts.model._
import io.bidmachine.rollouts.model.json.rollouts._
import io.bidmachine.rollouts.storage.etcd.EtcdRepo
import zio.{IO, UIO, ZIO}
import LiveFeatureService.mkKey

private[feature] final case class LiveFeatureService(
    etcd:   EtcdRepo.Repo,
    logger: Logger[String]
) extends FeatureService.Service {
  override def create(
      namespaceId: NamespaceId,
      feature:     Feature
  ): IO[KeyAlreadyExists, Unit] = {
    val key = mkKey(namespaceId, feature.id)
    logger.info(s"""add the feature by the key: "$key"""").flatMap { _ =>
      // Fails with KeyAlreadyExists rather than overwriting a feature that is already stored.
      etcd.putIfNotExists(key, feature)
    }
  }

  override def delete(namespaceId: NamespaceId, featureId: FeatureId): UIO[Unit] =
    logger.info(s"""delete feature with the prefix: "${mkKey(namespaceId, featureId)}"""").flatMap {
      _ =>
        etcd.delete(mkKey(namespaceId, featureId))
    }

  override def findBy(namespaceId: NamespaceId): UIO[List[Feature]] =
    logger.info(s"""find features with the prefix: "${mkKey(namespaceId)}"""").flatMap { _ =>
      // The prefix ends in "/feature/", so a range read for namespace "a" cannot pick up keys of
      // namespace "ab".
      etcd.getRange[Feature](mkKey(namespaceId))
    }

  override def findBy(namespaceId: NamespaceId, featureId: FeatureId): UIO[Option[Feature]] =
    logger.info(s"""find a feature by: "${mkKey(namespaceId, featureId)}"""").flatMap { _ =>
      etcd.get[Feature](mkKey(namespaceId, featureId))
    }

  override def update(namespaceId: NamespaceId, feature: Feature): IO[KeyNotFound, Unit] = {
    val key = mkKey(namespaceId, feature.id)
    for {
      _ <- logger.info(s"""updating the feature by the key: "$key"""")
      // This existence check is what lets update raise KeyNotFound instead of creating a new
      // entry.
      keyExists <- etcd.keyExist(key)
      _ <- if (keyExists) etcd.put(key, feature)
      else ZIO.fail(KeyNotFound(key))
    } yield ()
  }

  override def findExperiments(
      namespaceId: NamespaceId,
      featureId:   FeatureId
  ): UIO[List[Experiment]] = {
    val key = mkKey(namespaceId, featureId)
    for {
      _ <- logger.info(s"""find experiments with the prefix: "$key"""")
      // An absent feature gives an empty list here, not a failure.
      feature <- findBy(namespaceId, featureId)
    } yield feature.toList.flatMap(_.experiments)
  }

  override def updateExperiments(
      namespaceId: NamespaceId,
      featureId:   FeatureId,
      experiments: List[Experiment]
  ): IO[KeyNotFound, Unit] = {
    val key = mkKey(namespaceId, featureId)
    for {
      _ <- logger.info(s"""find experiments with the prefix: "$key"""")
      feature <- findBy(namespaceId, featureId)
      // If the lookup found nothing, this is None, and the step below fails with KeyNotFound for
      // the key.
      updatedFeature = feature.map(_.copy(experiments = experiments))
      _ <- updatedFeature
        .map { feature => update(namespaceId, feature) }
        .getOrElse(ZIO.fail(KeyNotFound(key)))
    } yield ()

  }
}

private[feature] object LiveFeatureService {

  private def mkKey(namespaceId: NamespaceId): String =
    s"namespace/${namespaceId.value}/feature/"

  /**
   * For example, namespace "ads" and feature "banner" give "namespace/ads/feature/banner".
   */
  private[feature] def mkKey(namespaceId: NamespaceId, featureId: FeatureId): String =
    s"${mkKey(namespaceId)}${featureId.value}"
}
