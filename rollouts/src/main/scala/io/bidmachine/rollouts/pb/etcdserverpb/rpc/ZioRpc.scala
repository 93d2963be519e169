/*
 * Builds an etcd KV client as a zio-grpc service that callers get either as a Managed tied to a
 * channel resource or as a ZLayer. Both paths end in ServiceStub, which holds the channel, a
 * call-options effect and a metadata effect. Each of the four calls runs the metadata and options
 * effects anew, then sends one unary gRPC request on the matching KV method. Failures of any step
 * surface as io.grpc.Status.
 */
package io.bidmachine.rollouts.pb.etcdserverpb.rpc

/**
 * Client side of etcd's KV service in the zio-grpc shape of ZioV3Lock, holding only the calls
 * the etcd repository makes: range, put, deleteRange and txn.
 */
object ZioRpc {
  object KVClient {
    /**
     * The stub holds the channel acquired by managedChannel, so it is usable only within the scope
     * of the returned Managed.
     */
    def managed[R, Context](managedChannel: scalapb.zio_grpc.ZManagedChannel[R],
                            options:  zio.IO[io.grpc.Status, io.grpc.CallOptions] = zio.ZIO.succeed(io.grpc.CallOptions.DEFAULT),
                            headers:  zio.ZIO[Context, io.grpc.Status, scalapb.zio_grpc.SafeMetadata] = scalapb.zio_grpc.SafeMetadata.make
                           ): zio.Managed[Throwable, ZService[R, Context]] =
    managedChannel.map {
      channel =>
        new ServiceStub[R, Context](channel, options, headers)
    }
    
    def live[R, Context: zio.Tag](managedChannel: scalapb.zio_grpc.ZManagedChannel[R],
                                  options:  zio.IO[io.grpc.Status, io.grpc.CallOptions] = zio.ZIO.succeed(io.grpc.CallOptions.DEFAULT),
                                  headers: zio.ZIO[Context, io.grpc.Status, scalapb.zio_grpc.SafeMetadata] = scalapb.zio_grpc.SafeMetadata.make
                                 ): zio.ZLayer[R, Throwable, zio.Has[ZService[Any, Context]]] =
    zio.ZLayer.fromFunctionManaged {
      // Providing r to the channel removes its environment requirement, which is why the layer
      // yields ZService[Any, Context]; the Tag on Context is needed to put that service in Has.
      r: R => managed[Any, Context](managedChannel.map(_.provide(r)), options, headers)
    }
    
    /**
     * Every method follows the same shape and differs only in the KV method descriptor and the
     * request and response types.
     */
    private[this] class ServiceStub[R, Context](channel: scalapb.zio_grpc.ZChannel[R],
                                                options: zio.IO[io.grpc.Status, io.grpc.CallOptions],
                                                headers: zio.ZIO[Context, io.grpc.Status, scalapb.zio_grpc.SafeMetadata]) extends ZService[R, Context] {
      def range(request: io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest): zio.ZIO[R with Context, io.grpc.Status, io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeResponse] =
      // Headers run before options; if either fails with a Status, no request is sent, and because
      // both run on each call, metadata read from Context can differ per request.
      headers.zip(options).flatMap {
        case (metadata, opts) =>
          scalapb.zio_grpc.client.ClientCalls.unaryCall(channel, io.bidmachine.rollouts.pb.etcdserverpb.rpc.KVGrpc.METHOD_RANGE, opts, metadata, request)
      }
      def put(request: io.bidmachine.rollouts.pb.etcdserverpb.rpc.PutRequest): zio.ZIO[R with Context, io.grpc.Status, io.bidmachine.rollouts.pb.etcdserverpb.rpc.PutResponse] =
      headers.zip(options).flatMap {
        case (metadata, opts) =>
          scalapb.zio_grpc.client.ClientCalls.unaryCall(channel, io.bidmachine.rollouts.pb.etcdserverpb.rpc.KVGrpc.METHOD_PUT, opts, metadata, request)
      }
      def deleteRange(request: io.bidmachine.rollouts.pb.etcdserverpb.rpc.DeleteRangeRequest): zio.ZIO[R with Context, io.grpc.Status, io.bidmachine.rollouts.pb.etcdserverpb.rpc.DeleteRangeResponse] =
      headers.zip(options).flatMap {
        case (metadata, opts) =>
          scalapb.zio_grpc.client.ClientCalls.unaryCall(channel, io.bidmachine.rollouts.pb.etcdserverpb.rpc.KVGrpc.METHOD_DELETE_RANGE, opts, metadata, request)
      }
      def txn(request: io.bidmachine.rollouts.pb.etcdserverpb.rpc.TxnRequest): zio.ZIO[R with Context, io.grpc.Status, io.bidmachine.rollouts.pb.etcdserverpb.rpc.TxnResponse] =
      headers.zip(options).flatMap {
        case (metadata, opts) =>
          scalapb.zio_grpc.client.ClientCalls.unaryCall(channel, io.bidmachine.rollouts.pb.etcdserverpb.rpc.KVGrpc.METHOD_TXN, opts, metadata, request)
      }
    }
    
    /**
     * Results need both the channel's environment R and the Context read by the headers effect.
     */
    trait ZService[R, Context] {
      def range(request: io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeRequest): zio.ZIO[R with Context, io.grpc.Status, io.bidmachine.rollouts.pb.etcdserverpb.rpc.RangeResponse]
      def put(request: io.bidmachine.rollouts.pb.etcdserverpb.rpc.PutRequest): zio.ZIO[R with Context, io.grpc.Status, io.bidmachine.rollouts.pb.etcdserverpb.rpc.PutResponse]
      def deleteRange(request: io.bidmachine.rollouts.pb.etcdserverpb.rpc.DeleteRangeRequest): zio.ZIO[R with Context, io.grpc.Status, io.bidmachine.rollouts.pb.etcdserverpb.rpc.DeleteRangeResponse]
      def txn(request: io.bidmachine.rollouts.pb.etcdserverpb.rpc.TxnRequest): zio.ZIO[R with Context, io.grpc.Status, io.bidmachine.rollouts.pb.etcdserverpb.rpc.TxnResponse]
    }
    /**
     * Alias for a stub whose channel and metadata need no environment.
     */
    type Service = ZService[Any, Any]
  }
}
