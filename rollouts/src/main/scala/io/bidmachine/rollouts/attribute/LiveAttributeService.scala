/*
 * Keeps all of a namespace's attributes as one list value in etcd, under a key derived from the
 * namespace, and logs before each operation.
 */
package io.bidmachine.rollouts.attribute

import io.bidmachine.rollouts.model.json.all._
import io.bidmachine.rollouts.model.{Attribute, NamespaceId}
import io.bidmachine.rollouts.storage.etcd.EtcdRepo
import zio.logging.Logger
import zio.UIO

private[attribute] final case class LiveAttributeService(etcd: EtcdRepo.Repo, logger: Logger[String]) extends AttributeService.Service {

  override def deleteAndCreateAll(namespaceId: NamespaceId, attributes: List[Attribute]): UIO[Unit] =
    logger.info(s"adding attributes").flatMap { _ =>
      // Keys under the attribute prefix are cleared first, so the list written next replaces
      // earlier values.
      etcd.deleteAllWithPrefix(mkKey(namespaceId)).flatMap { _ =>
        etcd.put(mkKey(namespaceId), attributes)
      }
    }

  override def findAll(namespaceId: NamespaceId): UIO[List[Attribute]] =
    for {
      _ <- logger.info(s"find attributes with the prefix ${mkKey(namespaceId)}")
      // The lookup result is flattened, so a namespace with nothing stored reads as an empty list.
      list <- etcd.get[List[Attribute]](mkKey(namespaceId))
    } yield list.toList.flatten

  private def mkKey(namespaceId: NamespaceId): String =
    s"namespace/$namespaceId/attribute"
}
