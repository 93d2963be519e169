/*
 * Declares the attribute service contract, a layer that builds the live implementation from an
 * etcd repository and a logger, and accessor effects that take the service from the ZIO
 * environment and delegate to it. Effects built here run only once the AttributeService layer is
 * provided.
 */
package io.bidmachine.rollouts.attribute

import io.bidmachine.rollouts.model.{Attribute, NamespaceId}
import io.bidmachine.rollouts.storage.etcd.EtcdRepo
import zio.{Has, UIO, URIO, ZIO, ZLayer}
import zio.logging.{Logger, Logging}

/**
 * A service that manipulate [[Attribute]]s inside a namespace
 */
object AttributeService {
  type AttributeService = Has[AttributeService.Service]

  trait Service {
    def deleteAndCreateAll(namespace: NamespaceId, attributes: List[Attribute]): UIO[Unit]

    def findAll(namespace: NamespaceId): UIO[List[Attribute]]
  }

  /**
   * The layer's error type is Nothing, so building the service cannot fail, in line with the UIO
   * results of its methods.
   */
  val live: ZLayer[EtcdRepo.EtcdRepo with Logging, Nothing, AttributeService] =
    ZLayer.fromServices[EtcdRepo.Repo, Logger[String], AttributeService.Service] {
      (etcdRepo, logger) => LiveAttributeService(etcdRepo, logger)
    }

  def deleteAndCreateAll(namespaceId: NamespaceId, attributes: List[Attribute]): URIO[AttributeService, Unit] =
    ZIO.accessM[AttributeService](_.get.deleteAndCreateAll(namespaceId, attributes))

  def findAll(namespaceId: NamespaceId): URIO[AttributeService, List[Attribute]] =
    ZIO.accessM[AttributeService](_.get.findAll(namespaceId))

}
