/*
 * Stores JSON-encoded values in etcd through a gRPC key-value client and reads them back, by
 * single key or by key prefix. Every call turns a gRPC error status into an EtcdError and dies
 * with it, so callers see no failures except the KeyAlreadyExists that putIfNotExists raises.
 * Reads go through makeRequest and handleResponse, which decode each stored value as JSON into the
 * requested type.
 */
package io.bidmachine.rollouts.storage.etcd

import cats.Traverse
import cats.syntax.all._
import com.google.protobuf.ByteString
import io.bidmachine.rollouts.common.models.KeyAlreadyExists
import io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest.{SortOrder, SortTarget}
import io.bidmachine.rollouts.pb.etcdserverpb.rpc.ZioRpc.KVClient
import io.bidmachine.rollouts.pb.etcdserverpb.rpc._
import io.bidmachine.rollouts.pb.mvccpb.kv.KeyValue
import io.bidmachine.rollouts.storage.etcd.EtcdRepo.Repo
import io.circe.{Decoder, Encoder}
import io.circe.syntax._
import io.circe.parser
import io.grpc.Status
import zio.{IO, UIO}

import java.nio.charset.StandardCharsets

final private[etcd] case class LiveEtcdRepo(kvClient: KVClient.Service) extends Repo {

  override def delete(key: String): UIO[Unit] =
    kvClient
      .deleteRange(DeleteRangeRequest(toByteString(key)))
      .orDieWith(mapStatusToEtcdError)
      .unit

  /**
   * The range runs from the prefix up to, but not including, the prefix with its last character
   * incremented, so it covers every key that starts with the prefix.
   */
  override def deleteAllWithPrefix(prefix: String): UIO[Unit] =
    kvClient
      .deleteRange(DeleteRangeRequest(
        key = toByteString(prefix),
        rangeEnd = toByteString(incrementKeyByOne(prefix))
      ))
      .orDieWith(mapStatusToEtcdError)
      .unit

  override def get[A : Decoder](key: String): UIO[Option[A]] =
    // A missing key gives no kvs, so the result is None.
    makeRequest(RangeRequest(key = toByteString(key)))(r => handleResponse(r.kvs.headOption))

  override def getRange[A : Decoder](prefix: String): UIO[List[A]] = {
    // Results come newest first, by creation revision.
    val request = RangeRequest(
      key = toByteString(prefix),
      rangeEnd = toByteString(incrementKeyByOne(prefix)),
      sortOrder = SortOrder.DESCEND,
      sortTarget = SortTarget.CREATE
    )
    makeRequest(request)(r => handleResponse(r.kvs.toList))
  }

  override def getRangeWithMask[A : Decoder](prefix: String, keyMask: String): UIO[List[A]] = {
    val request = RangeRequest(
      key = toByteString(prefix),
      rangeEnd = toByteString(incrementKeyByOne(prefix)),
      sortOrder = SortOrder.DESCEND,
      sortTarget = SortTarget.CREATE
    )
    // The regex is applied client-side after the whole prefix range is fetched, and String.matches
    // needs the entire key to match, not just a part.
    makeRequest(request)(r => handleResponse(r.kvs.toList.filter(_.key.toStringUtf8.matches(keyMask))))
  }

  override def keyExist(key: String): UIO[Boolean] =
    // With countOnly set, etcd returns only a count; a single exact key counts as 1 when present.
    makeRequest(RangeRequest(toByteString(key), countOnly = true))(r => Right(r.count == 1))

  override def put[A : Encoder](key: String, a: A): UIO[Unit] =
    kvClient
      .put(PutRequest(toByteString(key), value = toByteString(a.asJson.noSpaces)))
      .orDieWith(mapStatusToEtcdError)
      .unit

  override def putIfNotExists[A : Encoder](key: String, a: A): IO[KeyAlreadyExists, Unit] = {
    // A missing key has create revision 0. Check and put are one transaction, so of two concurrent
    // calls with the same new key only one writes.
    val absent = Compare(target = Compare.CompareTarget.CREATE, key = toByteString(key), targetUnion = Compare.TargetUnion.CreateRevision(0))
    val putOp  = RequestOp(RequestOp.Request.RequestPut(PutRequest(toByteString(key), value = toByteString(a.asJson.noSpaces))))
    kvClient
      .txn(TxnRequest(compare = Seq(absent), success = Seq(putOp)))
      .orDieWith(mapStatusToEtcdError)
      .filterOrFail(_.succeeded)(KeyAlreadyExists(s"""key "$key" already exists"""))
      .unit
  }

  /**
   * A gRPC error and a decoding error both end up as defects, not typed failures.
   */
  private def makeRequest[R](request: RangeRequest)(f: RangeResponse => Either[EtcdError, R]) = {
    kvClient
      .range(request)
      .orDieWith(mapStatusToEtcdError)
      .flatMap(r => zio.ZIO.fromEither(f(r)).orDie)
  }

  private def handleResponse[F[_] : Traverse, A : Decoder](kv: F[KeyValue]): Either[EtcdError, F[A]] = {
    // Traverse stops at the first value that fails to parse or decode and returns that error.
    kv.traverse { keyValue =>
      parser
        .parse(keyValue.value.toStringUtf8)
        .flatMap(_.as[A])
        // TODO: treat decoding error separately
        .leftMap(e => EtcdError(s"etcd content parsing error: ${e.getMessage}"))
    }
  }

  private def incrementKeyByOne(key: String): String =
    // For example, "flags/" becomes "flags0", since '0' follows '/'.
    s"${key.init}${(key.last + 1).toChar}"

  private def toByteString(s: String): ByteString = ByteString.copyFrom(s, StandardCharsets.UTF_8)

  private def mapStatusToEtcdError(status: Status): EtcdError =
    EtcdError(s"Etcd responded with error code: ${status.getCode.value}")

}
