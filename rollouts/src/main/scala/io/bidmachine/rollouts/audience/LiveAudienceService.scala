/*
 * Implements the audience service on an etcd key-value store, keeping each audience under a key
 * that mkKey builds from its namespace and id, with encoding supplied by the imported JSON codecs.
 * Every operation logs its key, then calls the repo. The default audience gets special handling:
 * it cannot be created, deleted or updated, and listing prepends it to the stored audiences
 * instead of reading it from etcd.
 */
package io.bidmachine.rollouts.audience

import io.bidmachine.rollouts.audience.AudienceService.Service
import io.bidmachine.rollouts.common.models.{KeyAlreadyExists, KeyNotFound, ValidationException}
import io.bidmachine.rollouts.model.{Audience, AudienceId, NamespaceId}
import io.bidmachine.rollouts.model.json.all._
import io.bidmachine.rollouts.storage.etcd.EtcdRepo
import zio.logging.Logger
import zio.{IO, UIO, ZIO}

private[audience] final case class LiveAudienceService(
    etcd: EtcdRepo.Repo,
    logger: Logger[String]
) extends Service {

  override def create(namespaceId: NamespaceId, audience: Audience): IO[KeyAlreadyExists, Unit] = {
    val key = mkKey(namespaceId, audience.id)
    for {
      _ <- logger.info(s"""add an audience by the key: "$key"""")
      // Fails with KeyAlreadyExists rather than overwriting an audience stored under the same id;
      // the default audience always exists, so its id is never stored.
      res <-
        if (audience.id != Audience.DefaultAudience.id) etcd.putIfNotExists(key, audience)
        else ZIO.fail(KeyAlreadyExists(s"""key "$key" already exists"""))
    } yield res
  }

  override def delete(namespaceId: NamespaceId, audienceId: AudienceId): IO[ValidationException, Unit] = {
    for {
      _ <- logger.info(s"""delete an audience by the key: "${mkKey(namespaceId, audienceId)}"""")
      res <- {
        if (audienceId != Audience.DefaultAudience.id)
          etcd.delete(mkKey(namespaceId, audienceId))
        else
          ZIO.fail(ValidationException(s"Audience ${Audience.DefaultAudience.id} cannot be deleted"))
      }
    } yield res
  }

  override def findBy(namespaceId: NamespaceId): UIO[List[Audience]] = {
    for {
      _ <- logger.info(s"find audiences with the prefix ${mkKey(namespaceId)}")
      // The default audience always comes first, ahead of the stored ones, so an empty namespace
      // still yields a one-element list.
      res <- etcd.getRange[Audience](mkKey(namespaceId)).map(res => Audience.DefaultAudience +: res)
    } yield res
  }

  override def findBy(namespaceId: NamespaceId, audienceId: AudienceId): UIO[Option[Audience]] = {
    for {
      _ <- logger.info(s"find an audience by the key: ${mkKey(namespaceId)}")
      // This builds the same key as mkKey(namespaceId, audienceId) and reads only etcd, so no
      // default audience is added here.
      res <- etcd.get[Audience](mkKey(namespaceId) + audienceId.value)
    } yield res
  }

  override def update(namespaceId: NamespaceId, audience: Audience): IO[KeyNotFound, Unit] = {
    val key = mkKey(namespaceId, audience.id)
    for {
      _ <- logger.info(s"""updating an audience by the key: "$key"""")
      // An existing key is overwritten by put, while a missing key or the default id both fail
      // with KeyNotFound, so update never creates an audience.
      res <- etcd.keyExist(key).flatMap {
        case true if audience.id != Audience.DefaultAudience.id =>
          etcd.put(key, audience)
        case _ =>
          ZIO.fail(KeyNotFound(key))
      }
    } yield res
  }

  private def mkKey(namespaceId: NamespaceId): String =
    // The trailing slash makes this a prefix for range reads: for a namespace rendered as ns1 it
    // gives namespace/ns1/audience/, and id a1 then becomes namespace/ns1/audience/a1.
    s"namespace/$namespaceId/audience/"

  private def mkKey(namespaceId: NamespaceId, audienceId: AudienceId): String =
    s"${mkKey(namespaceId)}${audienceId.value}"
}
