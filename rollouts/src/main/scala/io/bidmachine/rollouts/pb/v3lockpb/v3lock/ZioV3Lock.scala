/*
 * Defines a ZIO gRPC lock service with two unary calls, lock and unlock, for both the server side
 * and the client side. On the server, genericBindable turns a ZLock implementation into a grpc
 * ServerServiceDefinition, registering each method against the LockGrpc descriptors. The
 * transformableService instance lets the same implementation be rewrapped so every effect passes
 * through one ZTransform. On the client, LockClient.managed or live builds a ServiceStub over a
 * channel, and each call first evaluates the headers and call-options effects before sending.
 * Accessors fetch that stub from the ZIO environment per call.
 */
package io.bidmachine.rollouts.pb.v3lockpb.v3lock

object ZioV3Lock {
  /**
   * Both type parameters are contravariant, so an implementation that needs less environment can
   * stand in where more is supplied.
   */
  trait ZLock[-R, -Context] extends scalapb.zio_grpc.ZGeneratedService[R, Context, ZLock] {
    def lock(request: io.bidmachine.rollouts.pb.v3lockpb.v3lock.LockRequest): zio.ZIO[R with Context, io.grpc.Status, io.bidmachine.rollouts.pb.v3lockpb.v3lock.LockResponse]
    def unlock(request: io.bidmachine.rollouts.pb.v3lockpb.v3lock.UnlockRequest): zio.ZIO[R with Context, io.grpc.Status, io.bidmachine.rollouts.pb.v3lockpb.v3lock.UnlockResponse]
  }
  
  object ZLock {
    implicit val transformableService: scalapb.zio_grpc.TransformableService[ZLock] = new scalapb.zio_grpc.TransformableService[ZLock] {
      // The new service delegates each method to self and wraps the result in f.effect, which
      // changes the environment from R with Context to R1 with Context1 while errors stay grpc
      // Status.
      def transform[R, Context, R1, Context1](self: ZLock[R, Context], f: scalapb.zio_grpc.ZTransform[R with Context, io.grpc.Status, R1 with Context1]): ZLock[R1, Context1] = new ZLock[R1, Context1] {
        def lock(request: io.bidmachine.rollouts.pb.v3lockpb.v3lock.LockRequest): zio.ZIO[R1 with Context1, io.grpc.Status, io.bidmachine.rollouts.pb.v3lockpb.v3lock.LockResponse] = f.effect(self.lock(request))
        def unlock(request: io.bidmachine.rollouts.pb.v3lockpb.v3lock.UnlockRequest): zio.ZIO[R1 with Context1, io.grpc.Status, io.bidmachine.rollouts.pb.v3lockpb.v3lock.UnlockResponse] = f.effect(self.unlock(request))
      }
    }
    
    /**
     * This implicit conversion gives any ZLock the TransformableServiceOps extension methods
     * without an explicit wrap.
     */
    implicit def ops[R, C](service: ZLock[R, C]): scalapb.zio_grpc.TransformableService.TransformableServiceOps[ZLock, R, C] =
      new scalapb.zio_grpc.TransformableService.TransformableServiceOps[ZLock, R, C](service)
    
    implicit val genericBindable: scalapb.zio_grpc.GenericBindable[ZLock] = new scalapb.zio_grpc.GenericBindable[ZLock] {
      // ZIO.runtime[R] captures a runtime carrying R so the grpc handlers can run effects when
      // grpc invokes them outside ZIO. The env function builds R with C from each call's
      // RequestContext, and provideSome supplies it, leaving only R to be provided. Binding cannot
      // fail, hence URIO.
      def bind[R, C](serviceImpl: ZLock[R, C], env: zio.Has[scalapb.zio_grpc.RequestContext] => R with C): zio.URIO[R, io.grpc.ServerServiceDefinition] = {
        zio.ZIO.runtime[R].map {
          runtime =>
            io.grpc.ServerServiceDefinition.builder(io.bidmachine.rollouts.pb.v3lockpb.v3lock.LockGrpc.SERVICE)
            .addMethod(io.bidmachine.rollouts.pb.v3lockpb.v3lock.LockGrpc.METHOD_LOCK,
              scalapb.zio_grpc.server.ZServerCallHandler.unaryCallHandler(runtime, (t: io.bidmachine.rollouts.pb.v3lockpb.v3lock.LockRequest) => serviceImpl.lock(t).provideSome(env)))
            .addMethod(io.bidmachine.rollouts.pb.v3lockpb.v3lock.LockGrpc.METHOD_UNLOCK,
              scalapb.zio_grpc.server.ZServerCallHandler.unaryCallHandler(runtime, (t: io.bidmachine.rollouts.pb.v3lockpb.v3lock.UnlockRequest) => serviceImpl.unlock(t).provideSome(env)))
            .build()
        }
      }
    }
  }
  
  /**
   * Lock needs no environment, RLock needs only R, and RCLock also needs the per-request
   * RequestContext.
   */
  type Lock = ZLock[Any, Any]
  type RLock[R] = ZLock[R, Any]
  type RCLock[R] = ZLock[R, zio.Has[scalapb.zio_grpc.RequestContext]]
  
  type LockClient = zio.Has[LockClient.Service]
  
  // Accessors that look up the client service in the environment and apply the configured call options
  class LockAccessors[Context: zio.Tag](callOptions: zio.IO[io.grpc.Status, io.grpc.CallOptions]) extends scalapb.zio_grpc.CallOptionsMethods[LockAccessors[Context]] {
    /**
     * With no arguments, the accessors use the default grpc CallOptions.
     */
    def this() = this(zio.ZIO.succeed(io.grpc.CallOptions.DEFAULT))
    def lock(request: io.bidmachine.rollouts.pb.v3lockpb.v3lock.LockRequest): zio.ZIO[zio.Has[LockClient.ZService[Any, Context]] with Context, io.grpc.Status, io.bidmachine.rollouts.pb.v3lockpb.v3lock.LockResponse] =
    // withCallOptionsM replaces the options of the stub found in the environment, so options given
    // to managed or live are overridden by these accessor options.
    zio.ZIO.accessM[zio.Has[LockClient.ZService[Any, Context]] with Context](_.get.withCallOptionsM(callOptions).lock(request))
    def unlock(request: io.bidmachine.rollouts.pb.v3lockpb.v3lock.UnlockRequest): zio.ZIO[zio.Has[LockClient.ZService[Any, Context]] with Context, io.grpc.Status, io.bidmachine.rollouts.pb.v3lockpb.v3lock.UnlockResponse] =
    zio.ZIO.accessM[zio.Has[LockClient.ZService[Any, Context]] with Context](_.get.withCallOptionsM(callOptions).unlock(request))
    /**
     * The new function runs after the existing options effect, so chained calls apply in order and
     * any failing step fails the request with its Status.
     */
    def mapCallOptionsM(f: io.grpc.CallOptions => zio.IO[io.grpc.Status, io.grpc.CallOptions]): LockAccessors[Context] = new LockAccessors[Context](callOptions.flatMap(f))
  }
  
  /**
   * Because the companion is itself an accessor with default options, LockClient.lock(request)
   * works directly against the environment.
   */
  object LockClient extends LockAccessors[Any](zio.ZIO.succeed(io.grpc.CallOptions.DEFAULT)) {
    def managed[R, Context](managedChannel: scalapb.zio_grpc.ZManagedChannel[R],
                            options:  zio.IO[io.grpc.Status, io.grpc.CallOptions] = zio.ZIO.succeed(io.grpc.CallOptions.DEFAULT),
                            headers:  zio.ZIO[Context, io.grpc.Status, scalapb.zio_grpc.SafeMetadata] = scalapb.zio_grpc.SafeMetadata.make
                           ): zio.Managed[Throwable, ZService[R, Context]] = 
    // The stub is built inside the channel's Managed, so its lifetime is tied to that channel's
    // acquire and release.
    managedChannel.map {
      channel =>
        new ServiceStub[R, Context](channel, options, headers)
    }
    
    def live[R, Context: zio.Tag](managedChannel: scalapb.zio_grpc.ZManagedChannel[R],
                                  options:  zio.IO[io.grpc.Status, io.grpc.CallOptions] = zio.ZIO.succeed(io.grpc.CallOptions.DEFAULT),
                                  headers: zio.ZIO[Context, io.grpc.Status, scalapb.zio_grpc.SafeMetadata] = scalapb.zio_grpc.SafeMetadata.make
                                 ): zio.ZLayer[R, Throwable, zio.Has[ZService[Any, Context]]] =
    zio.ZLayer.fromFunctionManaged {
      // R is provided to the channel once when the layer is built, so the resulting service needs
      // Any for R and only Context per call.
      r: R => managed[Any, Context](managedChannel.map(_.provide(r)), options, headers)
    }
    
    private[this] class ServiceStub[R, Context](channel: scalapb.zio_grpc.ZChannel[R],
                                                options: zio.IO[io.grpc.Status, io.grpc.CallOptions],
                                                headers: zio.ZIO[Context, io.grpc.Status, scalapb.zio_grpc.SafeMetadata]) extends ZService[R, Context] {
      def lock(request: io.bidmachine.rollouts.pb.v3lockpb.v3lock.LockRequest): zio.ZIO[R with Context, io.grpc.Status, io.bidmachine.rollouts.pb.v3lockpb.v3lock.LockResponse] =
      // Headers are evaluated first, then options, on every call; a failure in either ends the
      // call with that Status before any request is sent.
      headers.zip(options).flatMap {
        case (metadata, opts) =>
          scalapb.zio_grpc.client.ClientCalls.unaryCall(channel, io.bidmachine.rollouts.pb.v3lockpb.v3lock.LockGrpc.METHOD_LOCK, opts, metadata, request)
      }
      def unlock(request: io.bidmachine.rollouts.pb.v3lockpb.v3lock.UnlockRequest): zio.ZIO[R with Context, io.grpc.Status, io.bidmachine.rollouts.pb.v3lockpb.v3lock.UnlockResponse] =
      headers.zip(options).flatMap {
        case (metadata, opts) =>
          scalapb.zio_grpc.client.ClientCalls.unaryCall(channel, io.bidmachine.rollouts.pb.v3lockpb.v3lock.LockGrpc.METHOD_UNLOCK, opts, metadata, request)
      }
      /**
       * f is chained after the current options effect, while channel and headers are kept
       * unchanged.
       */
      def mapCallOptionsM(f: io.grpc.CallOptions => zio.IO[io.grpc.Status, io.grpc.CallOptions]): ZService[R, Context] = new ServiceStub[R, Context](channel, options.flatMap(f), headers)
      /**
       * Swapping the headers effect also changes the Context type to C, because the headers are
       * now read from that environment.
       */
      override def withMetadataM[C](headersEffect: zio.ZIO[C, io.grpc.Status, scalapb.zio_grpc.SafeMetadata]): ZService[R, C] = new ServiceStub[R, C](channel, options, headersEffect)
      /**
       * Unlike mapCallOptionsM, this discards the stub's previous options entirely.
       */
      def withCallOptionsM(callOptions: zio.IO[io.grpc.Status, io.grpc.CallOptions]): ZService[R, Context] = new ServiceStub[R, Context](channel, callOptions, headers)
    }
    
    trait ZService[R, Context] extends scalapb.zio_grpc.CallOptionsMethods[ZService[R, Context]] {
      def lock(request: io.bidmachine.rollouts.pb.v3lockpb.v3lock.LockRequest): zio.ZIO[R with Context, io.grpc.Status, io.bidmachine.rollouts.pb.v3lockpb.v3lock.LockResponse]
      def unlock(request: io.bidmachine.rollouts.pb.v3lockpb.v3lock.UnlockRequest): zio.ZIO[R with Context, io.grpc.Status, io.bidmachine.rollouts.pb.v3lockpb.v3lock.UnlockResponse]
      def withMetadataM[C](headersEffect: zio.ZIO[C, io.grpc.Status, scalapb.zio_grpc.SafeMetadata]): ZService[R, C]
      def withCallOptionsM(callOptions: zio.IO[io.grpc.Status, io.grpc.CallOptions]): ZService[R, Context]
      /**
       * Fixed metadata needs no environment, so Context becomes Any.
       */
      def withMetadata(headers: scalapb.zio_grpc.SafeMetadata): ZService[R, Any] = withMetadataM(zio.ZIO.succeed(headers))
    }
    /**
     * Service is the client with no remaining environment needs, which is what the LockClient
     * layer type holds.
     */
    type Service = ZService[Any, Any]
    type Accessors[Context] = LockAccessors[Context]
  }
  
}
