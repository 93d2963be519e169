/*
 * Defines the operations for storing, reading, changing and removing environments within a
 * namespace. It also builds a layer that creates the live implementation from an etcd repository
 * and a string logger. The module-level accessors fetch that service from the ZIO environment and
 * pass each call through unchanged. Only create and update can fail, with KeyAlreadyExists and
 * KeyNotFound respectively.
 */
package io.bidmachine.rollouts.environment

import io.bidmachine.rollouts.common.models.{KeyAlreadyExists, KeyNotFound}
import io.bidmachine.rollouts.model.{Environment, EnvironmentId, NamespaceId}
import io.bidmachine.rollouts.storage.etcd.EtcdRepo
import zio._
import zio.logging.{Logger, Logging}

object EnvironmentService {

  type EnvironmentService = Has[EnvironmentService.Service]

  trait Service {

    def create(namespaceId: NamespaceId, environment: Environment): IO[KeyAlreadyExists, Unit]

    def delete(namespaceId: NamespaceId, environmentId: EnvironmentId): UIO[Unit]

    def findBy(namespaceId: NamespaceId): UIO[List[Environment]]

    /**
     * Returns an Option, so a missing environment is a value and not a failure.
     */
    def findBy(namespaceId: NamespaceId, environmentId: EnvironmentId): UIO[Option[Environment]]

    def update(namespaceId: NamespaceId, environment: Environment): IO[KeyNotFound, Unit]

  }

  /**
   * Needs both an EtcdRepo and Logging in the environment, and cannot fail while being built.
   */
  val live: ZLayer[EtcdRepo.EtcdRepo with Logging, Nothing, EnvironmentService] =
    ZLayer.fromServices[EtcdRepo.Repo, Logger[String], EnvironmentService.Service] { (etcd, logger) =>
      LiveEnvironmentService(etcd, logger)
    }

  /**
   * This and the accessors below require the EnvironmentService layer to be provided, for example
   * from live.
   */
  def create(namespaceId: NamespaceId, environment: Environment): ZIO[EnvironmentService, KeyAlreadyExists, Unit] =
    ZIO.accessM(_.get.create(namespaceId, environment))

  def delete(namespaceId: NamespaceId, environmentId: EnvironmentId): URIO[EnvironmentService, Unit] =
    ZIO.accessM(_.get.delete(namespaceId, environmentId))

  def findBy(namespaceId: NamespaceId): URIO[EnvironmentService, List[Environment]] =
    ZIO.accessM(_.get.findBy(namespaceId))

  def findBy(namespaceId: NamespaceId, environmentId: EnvironmentId): URIO[EnvironmentService, Option[Environment]] =
    ZIO.accessM(_.get.findBy(namespaceId, environmentId))

  def update(namespaceId: NamespaceId, environment: Environment): ZIO[EnvironmentService, KeyNotFound, Unit] =
    ZIO.accessM(_.get.update(namespaceId, environment))

}
