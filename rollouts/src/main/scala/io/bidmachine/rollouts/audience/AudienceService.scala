/*
 * Declares the audience service interface as a ZIO environment module, builds its live
 * implementation from an etcd repository and a string logger, and provides accessor effects. Each
 * accessor looks up the service in the environment and passes the call to it. Callers use the
 * accessors, which need AudienceService in their environment, and supply that environment by
 * providing the live layer.
 */
package io.bidmachine.rollouts.audience

import io.bidmachine.rollouts.common.models.{KeyAlreadyExists, KeyNotFound, ValidationException}
import io.bidmachine.rollouts.model.{Audience, AudienceId, NamespaceId}
import io.bidmachine.rollouts.storage.etcd.EtcdRepo.{EtcdRepo, Repo}
import zio.logging.{Logger, Logging}
import zio.{Has, IO, UIO, URIO, URLayer, ZIO, ZLayer}

object AudienceService {

  type AudienceService = Has[Service]
  trait Service {
    def create(namespaceId: NamespaceId, audience: Audience): IO[KeyAlreadyExists, Unit]
    def delete(namespaceId: NamespaceId, audienceId: AudienceId): IO[ValidationException, Unit]
    /**
     * There are two findBy overloads: one lists a namespace's audiences, and the other looks up
     * one audience, yielding None when it is absent.
     */
    def findBy(namespaceId: NamespaceId): UIO[List[Audience]]
    def findBy(namespaceId: NamespaceId, audienceId: AudienceId): UIO[Option[Audience]]
    def update(namespaceId: NamespaceId, audience: Audience): IO[KeyNotFound, Unit]
  }

  /**
   * Built from the Repo and Logger[String] services carried by EtcdRepo and Logging, with each
   * resolved pair wrapped in one LiveAudienceService.
   */
  val live: URLayer[EtcdRepo with Logging, AudienceService] =
    ZLayer.fromServices[Repo, Logger[String], Service](LiveAudienceService(_, _))

  def create(namespaceId: NamespaceId, audience: Audience): ZIO[AudienceService, KeyAlreadyExists, Unit] =
    ZIO.accessM[AudienceService](_.get.create(namespaceId, audience))

  def delete(namespaceId: NamespaceId, audienceId: AudienceId): ZIO[AudienceService, ValidationException, Unit] =
    ZIO.accessM[AudienceService](_.get.delete(namespaceId, audienceId))

  def findBy(namespaceId: NamespaceId): URIO[AudienceService, List[Audience]] =
    ZIO.accessM[AudienceService](_.get.findBy(namespaceId))

  def findBy(namespaceId: NamespaceId, audienceId: AudienceId): URIO[AudienceService, Option[Audience]] =
    ZIO.accessM[AudienceService](_.get.findBy(namespaceId, audienceId))

  def update(namespaceId: NamespaceId, audience: Audience): ZIO[AudienceService, KeyNotFound, Unit] =
    ZIO.accessM[AudienceService](_.get.update(namespaceId, audience))

}
