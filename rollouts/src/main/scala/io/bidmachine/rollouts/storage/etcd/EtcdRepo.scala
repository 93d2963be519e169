/*
 * Declares a repository interface for reading and writing etcd keys with circe-encoded values, and
 * a ZLayer that builds the live implementation from a KVClient service.
 */
package io.bidmachine.rollouts.storage.etcd

import io.bidmachine.rollouts.common.models.KeyAlreadyExists
import io.bidmachine.rollouts.pb.etcdserverpb.rpc.ZioRpc.KVClient
import zio.{Has, IO, UIO, ZLayer}

object EtcdRepo {

  /**
   * Environment type that effects require to reach the repository.
   */
  type EtcdRepo = Has[Repo]

  trait Repo {
    def delete(key: String): UIO[Unit]
    def deleteAllWithPrefix(prefix: String): UIO[Unit]
    def getRange[A: io.circe.Decoder](prefixKey: String): UIO[List[A]]
    def getRangeWithMask[A: io.circe.Decoder](prefix: String, keyMask: String): UIO[List[A]]
    def get[A: io.circe.Decoder](key: String): UIO[Option[A]]
    def keyExist(key: String): UIO[Boolean]
    def put[A: io.circe.Encoder](key: String, a: A): UIO[Unit]
    /**
     * Unlike every other method here, this one has a typed error channel and can fail with
     * KeyAlreadyExists.
     */
    def putIfNotExists[A: io.circe.Encoder](key: String, a: A): IO[KeyAlreadyExists, Unit]
  }

  /**
   * Needs KVClient.Service in the environment and wraps that client in a LiveEtcdRepo.
   */
  val live = ZLayer.fromService[KVClient.Service, EtcdRepo.Repo] { kvClient =>
    new LiveEtcdRepo(kvClient)
  }

}
