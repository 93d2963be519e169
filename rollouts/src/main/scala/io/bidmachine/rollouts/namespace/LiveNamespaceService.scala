/*
 * Stores namespaces in etcd under keys "namespace/<id>" and logs each operation before its etcd
 * call runs. Keys below "namespace/<id>/" are deleted with the namespace, while listing matches
 * only top-level namespace keys.
 */
package io.bidmachine.rollouts.namespace

import io.bidmachine.rollouts.common.models.KeyAlreadyExists
import io.bidmachine.rollouts.model.{Namespace, NamespaceId}
import io.bidmachine.rollouts.model.json.rollouts._
import io.bidmachine.rollouts.storage.etcd.EtcdRepo
import zio.logging._
import zio.{IO, UIO, ZIO}

private[namespace] final case class LiveNamespaceService(etcd: EtcdRepo.Repo, logger: Logger[String]) extends NamespaceService.Service {
  private val Prefix = "namespace"
  /**
   * "namespace/ads-1" matches; "namespace/ads-1/x" does not, because [\w-]+ excludes slashes.
   */
  private val KeyMask = "^" + Prefix + "\\/[\\w-]+" + "$"

  /**
   * Fails with KeyAlreadyExists when the key is already stored, so an existing namespace is not
   * overwritten.
   */
  override def create(namespace: Namespace): IO[KeyAlreadyExists, Unit] = {
    val key = s"$Prefix/${namespace.id.value}"
    logger.info(s"""creating the namespace with the key: "$key""") *>
    etcd.putIfNotExists(key, namespace)
  }

  override def delete(id: NamespaceId): ZIO[Any, Nothing, Unit] = {
    logger.info(s"""delete the namespace with the id: "$id"""") *>
    etcd.deleteAllWithPrefix(s"$Prefix/${id.value}/") *>
    etcd.delete(s"$Prefix/${id.value}")
  }

  override def findAll: UIO[List[Namespace]] = {
    logger.info("find all namespaces") *>
    etcd.getRangeWithMask[Namespace](s"$Prefix/", KeyMask)
  }

  override def findById(id: NamespaceId): UIO[Option[Namespace]] = {
    logger.info(s"""find a namespace with the key: "${id.value}"""") *>
    etcd.get[Namespace](s"$Prefix/${id.value}")
  }

}
