/*
 * Keeps each environment in etcd under the key namespace/<namespace>/environment/<id>, built by
 * the mkKey pair at the end. Every operation logs the key or prefix first and then makes one
 * repository call, except update, which checks the key before writing. Values go through the
 * repository's typed get and put using the JSON codecs imported from the model package.
 */
package io.bidmachine.rollouts.environment

import io.bidmachine.rollouts.common.models.{KeyAlreadyExists, KeyNotFound}
import io.bidmachine.rollouts.model.{Environment, EnvironmentId, NamespaceId}
import io.bidmachine.rollouts.model.json._
import io.bidmachine.rollouts.storage.etcd.EtcdRepo
import zio._
import zio.logging.Logger

/**
 * Holds no state of its own beyond the repository and logger it is given, so repeated calls depend
 * only on what etcd holds.
 */
private[environment] final case class LiveEnvironmentService(
    etcd: EtcdRepo.Repo,
    logger: Logger[String]
) extends EnvironmentService.Service {
  /**
   * Fails with KeyAlreadyExists rather than overwriting an environment stored under the same id.
   */
  override def create(namespaceId: NamespaceId, environment: Environment): IO[KeyAlreadyExists, Unit] = {
    val key = mkKey(namespaceId, environment.id)

    for {
      _ <- logger.info(s"""add the environment by the key: "${key}" """)
      result <- etcd.putIfNotExists(key, environment)
    } yield result
  }

  override def delete(namespaceId: NamespaceId, environmentId: EnvironmentId): UIO[Unit] = {
    val key = mkKey(namespaceId, environmentId)
    for {
      _ <- logger.info(s"""delete the environment by the key: "${key}" """)
      result <- etcd.delete(key)
    } yield result
  }

  override def findBy(namespaceId: NamespaceId): UIO[List[Environment]] =
    for {
      _ <- logger.info(s"find environments with the prefix: ${mkKey(namespaceId)}")
      // Uses the same prefix that was logged, so the result covers every environment id stored
      // under this namespace.
      result <- etcd.getRange[Environment](mkKey(namespaceId))
    } yield result

  override def findBy(namespaceId: NamespaceId, environmentId: EnvironmentId): UIO[Option[Environment]] = {
    val key = mkKey(namespaceId, environmentId)
    for {
      _ <- logger.info(s"""find an environment by the key: "${key}" """)
      result <- etcd.get[Environment](key)
    } yield result
  }

  override def update(namespaceId: NamespaceId, environment: Environment): IO[KeyNotFound, Unit] = {
    val key = mkKey(namespaceId, environment.id)

    for {
      _ <- logger.info(s"""updating the environment by the key: "${key}" """)
      // Update never creates a key: when the key is absent it fails with KeyNotFound carrying that
      // key, and put is not called.
      exists <- etcd.keyExist(key)
      result <- if (exists) etcd.put(key, environment)
      else IO.fail(KeyNotFound(key))
    } yield result
  }

  /**
   * The trailing slash after environment, together with the one after the namespace value, stops
   * namespace ns from matching keys of namespace ns1, because namespace/ns/environment/ is not a
   * prefix of namespace/ns1/environment/x.
   */
  private def mkKey(namespaceId: NamespaceId): String =
    s"namespace/${namespaceId.value}/environment/"

  /**
   * Appends the id to the prefix, so namespace ns and id prod give namespace/ns/environment/prod.
   */
  private def mkKey(namespaceId: NamespaceId, environmentId: EnvironmentId): String =
    mkKey(namespaceId) + environmentId.value
}
