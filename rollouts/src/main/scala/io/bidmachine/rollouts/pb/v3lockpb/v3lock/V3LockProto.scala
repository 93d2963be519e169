/*
 * Holds the generated protobuf file metadata for the Lock and Unlock request and response
 * messages, which depend on the types from RpcProto. Both descriptor forms are built lazily from
 * the same embedded bytes, so nothing is parsed until first access. Building them forces
 * RpcProto's descriptors to be built first.
 */
package io.bidmachine.rollouts.pb.v3lockpb.v3lock

final object V3LockProto extends _root_.scalapb.GeneratedFileObject {
  lazy val dependencies: Seq[_root_.scalapb.GeneratedFileObject] = Seq(
    io.bidmachine.rollouts.pb.etcdserverpb.rpc.RpcProto
  )
  lazy val messagesCompanions
    : Seq[_root_.scalapb.GeneratedMessageCompanion[_ <: _root_.scalapb.GeneratedMessage]] =
    Seq(
      io.bidmachine.rollouts.pb.v3lockpb.v3lock.LockRequest,
      io.bidmachine.rollouts.pb.v3lockpb.v3lock.LockResponse,
      io.bidmachine.rollouts.pb.v3lockpb.v3lock.UnlockRequest,
      io.bidmachine.rollouts.pb.v3lockpb.v3lock.UnlockResponse
    )
  /**
   * The Base64 pieces are joined into one string and decoded once, on first use; the Scala and
   * Java descriptors parse this same byte array.
   */
  private lazy val ProtoBytes: Array[Byte] =
    _root_.scalapb.Encoding.fromBase64(
      scala.collection.immutable
        .Seq(
          """Cgx2M2xvY2sucHJvdG8SCHYzbG9ja3BiGglycGMucHJvdG8iTgoLTG9ja1JlcXVlc3QSHQoEbmFtZRgBIAEoDEIJ4j8GEgRuY
  W1lUgRuYW1lEiAKBWxlYXNlGAIgASgDQgriPwcSBWxlYXNlUgVsZWFzZSJtCgxMb2NrUmVzcG9uc2USQQoGaGVhZGVyGAEgASgLM
  hwuZXRjZHNlcnZlcnBiLlJlc3BvbnNlSGVhZGVyQgviPwgSBmhlYWRlclIGaGVhZGVyEhoKA2tleRgCIAEoDEII4j8FEgNrZXlSA
  2tleSIrCg1VbmxvY2tSZXF1ZXN0EhoKA2tleRgBIAEoDEII4j8FEgNrZXlSA2tleSJTCg5VbmxvY2tSZXNwb25zZRJBCgZoZWFkZ
  XIYASABKAsyHC5ldGNkc2VydmVycGIuUmVzcG9uc2VIZWFkZXJCC+I/CBIGaGVhZGVyUgZoZWFkZXIyfgoETG9jaxI3CgRMb2NrE
  hUudjNsb2NrcGIuTG9ja1JlcXVlc3QaFi52M2xvY2twYi5Mb2NrUmVzcG9uc2UiABI9CgZVbmxvY2sSFy52M2xvY2twYi5VbmxvY
  2tSZXF1ZXN0GhgudjNsb2NrcGIuVW5sb2NrUmVzcG9uc2UiAEIkCiJpby5iaWRtYWNoaW5lLnJvbGxvdXRzLnBiLnYzbG9ja3BiY
  gZwcm90bzM="""
        )
        .mkString
    )
  /**
   * Building resolves referenced types against each dependency's Scala descriptor, so every entry
   * in dependencies must build before this one.
   */
  lazy val scalaDescriptor: _root_.scalapb.descriptors.FileDescriptor = {
    val scalaProto = com.google.protobuf.descriptor.FileDescriptorProto.parseFrom(ProtoBytes)
    _root_.scalapb.descriptors.FileDescriptor.buildFrom(
      scalaProto,
      dependencies.map(_.scalaDescriptor)
    )
  }
  /**
   * The Java form is built separately from the Scala one and needs RpcProto's Java descriptor
   * passed explicitly as its dependency.
   */
  lazy val javaDescriptor: com.google.protobuf.Descriptors.FileDescriptor = {
    val javaProto = com.google.protobuf.DescriptorProtos.FileDescriptorProto.parseFrom(ProtoBytes)
    com.google.protobuf.Descriptors.FileDescriptor.buildFrom(
      javaProto,
      Array(
        io.bidmachine.rollouts.pb.etcdserverpb.rpc.RpcProto.javaDescriptor
      )
    )
  }
  /**
   * Returns the lazily built Java descriptor, so the first call triggers parsing.
   */
  def descriptor: com.google.protobuf.Descriptors.FileDescriptor = javaDescriptor
}
