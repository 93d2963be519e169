/*
 * Exposes namespace create, delete and lookup operations as ZIO effects that fetch a Service from
 * the environment and delegate to it. Only create declares an error, KeyAlreadyExists; the other
 * operations have no error in their type.
 */
package io.bidmachine.rollouts.namespace

import io.bidmachine.rollouts.common.models.KeyAlreadyExists
import io.bidmachine.rollouts.model.{Namespace, NamespaceId}
import io.bidmachine.rollouts.storage.etcd.EtcdRepo
import zio.logging.Logging
import zio.{Has, IO, UIO, URIO, ZIO, ZLayer, logging}

object NamespaceService {
  type NamespaceService = Has[NamespaceService.Service]

  /**
   * Builds the Service from an EtcdRepo.Repo and a string Logger taken from the environment;
   * building it cannot fail.
   */
  val live: ZLayer[EtcdRepo.EtcdRepo with Logging, Nothing, NamespaceService] =
    ZLayer.fromServices[EtcdRepo.Repo, logging.Logger[String], NamespaceService.Service] {
      case (etcdRepo, logger) => new LiveNamespaceService(etcdRepo, logger)
    }

  def create(namespace: Namespace): ZIO[NamespaceService, KeyAlreadyExists, Unit] =
    ZIO.accessM[NamespaceService](_.get.create(namespace))

  def delete(id: NamespaceId): URIO[NamespaceService, Unit] =
    ZIO.accessM[NamespaceService](_.get.delete(id))

  /**
   * Yields None rather than failing when the id is absent.
   */
  def findById(id: NamespaceId): URIO[NamespaceService, Option[Namespace]] =
    ZIO.accessM[NamespaceService](_.get.findById(id))

  def findAll: URIO[NamespaceService, List[Namespace]] =
    ZIO.accessM[NamespaceService](_.get.findAll)

  trait Service {
    def create(namespace: Namespace): IO[KeyAlreadyExists, Unit]
    def delete(id: NamespaceId): UIO[Unit]
    def findById(id: NamespaceId): UIO[Option[Namespace]]
    def findAll: UIO[List[Namespace]]
  }
}
