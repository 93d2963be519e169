/*
 * Generated ZIO bindings for the gRPC Election service, with a server side and a client side. On
 * the server side, an implementation of ZElection is wrapped per method by a ZTransform, or is
 * registered method by method into a ServerServiceDefinition by GenericBindable. On the client
 * side, ServiceStub holds a channel, a call-options effect and a headers effect, and runs both
 * effects on every call before it issues the gRPC request. The managed and live methods build that
 * stub as a Managed or a ZLayer, and ElectionAccessors let code reach it through the ZIO
 * environment.
 */
package io.bidmachine.rollouts.pb.v3electionpb.v3election

/**
 * Groups the server trait, its typeclass instances, the type aliases and the client in one
 * namespace, so each of them is imported through this object.
 */
object ZioV3Election {
  /**
   * Server contract for the service, contravariant in both the environment R and the per-call
   * Context. Every method fails with io.grpc.Status. observe is the one server-streaming method
   * and returns a ZStream, while campaign, proclaim, leader and resign are unary and return a ZIO.
   */
  trait ZElection[-R, -Context] extends scalapb.zio_grpc.ZGeneratedService[R, Context, ZElection] { self =>
    def campaign(request: io.bidmachine.rollouts.pb.v3electionpb.v3election.CampaignRequest): zio.ZIO[R with Context, io.grpc.Status, io.bidmachine.rollouts.pb.v3electionpb.v3election.CampaignResponse]
    def proclaim(request: io.bidmachine.rollouts.pb.v3electionpb.v3election.ProclaimRequest): zio.ZIO[R with Context, io.grpc.Status, io.bidmachine.rollouts.pb.v3electionpb.v3election.ProclaimResponse]
    def leader(request: io.bidmachine.rollouts.pb.v3electionpb.v3election.LeaderRequest): zio.ZIO[R with Context, io.grpc.Status, io.bidmachine.rollouts.pb.v3electionpb.v3election.LeaderResponse]
    def observe(request: io.bidmachine.rollouts.pb.v3electionpb.v3election.LeaderRequest): zio.stream.ZStream[R with Context, io.grpc.Status, io.bidmachine.rollouts.pb.v3electionpb.v3election.LeaderResponse]
    def resign(request: io.bidmachine.rollouts.pb.v3electionpb.v3election.ResignRequest): zio.ZIO[R with Context, io.grpc.Status, io.bidmachine.rollouts.pb.v3electionpb.v3election.ResignResponse]
  }
  
  object ZElection {
    /**
     * Rebuilds a ZElection by passing every call of the original through the same ZTransform. The
     * four unary methods go through f.effect and observe goes through f.stream, so one transform
     * can change the environment or error handling of all five methods at once.
     */
    implicit val transformableService: scalapb.zio_grpc.TransformableService[ZElection] = new scalapb.zio_grpc.TransformableService[ZElection] {
      def transform[R, Context, R1, Context1](self: ZElection[R, Context], f: scalapb.zio_grpc.ZTransform[R with Context, io.grpc.Status, R1 with Context1]): ZElection[R1, Context1] = new ZElection[R1, Context1] {
        def campaign(request: io.bidmachine.rollouts.pb.v3electionpb.v3election.CampaignRequest): zio.ZIO[R1 with Context1, io.grpc.Status, io.bidmachine.rollouts.pb.v3electionpb.v3election.CampaignResponse] = f.effect(self.campaign(request))
        def proclaim(request: io.bidmachine.rollouts.pb.v3electionpb.v3election.ProclaimRequest): zio.ZIO[R1 with Context1, io.grpc.Status, io.bidmachine.rollouts.pb.v3electionpb.v3election.ProclaimResponse] = f.effect(self.proclaim(request))
        def leader(request: io.bidmachine.rollouts.pb.v3electionpb.v3election.LeaderRequest): zio.ZIO[R1 with Context1, io.grpc.Status, io.bidmachine.rollouts.pb.v3electionpb.v3election.LeaderResponse] = f.effect(self.leader(request))
        def observe(request: io.bidmachine.rollouts.pb.v3electionpb.v3election.LeaderRequest): zio.stream.ZStream[R1 with Context1, io.grpc.Status, io.bidmachine.rollouts.pb.v3electionpb.v3election.LeaderResponse] = f.stream(self.observe(request))
        def resign(request: io.bidmachine.rollouts.pb.v3electionpb.v3election.ResignRequest): zio.ZIO[R1 with Context1, io.grpc.Status, io.bidmachine.rollouts.pb.v3electionpb.v3election.ResignResponse] = f.effect(self.resign(request))
      }
    }
    
    /**
     * Implicit conversion that makes the TransformableServiceOps extension methods available on
     * any ZElection value.
     */
    implicit def ops[R, C](service: ZElection[R, C]): scalapb.zio_grpc.TransformableService.TransformableServiceOps[ZElection, R, C] = new scalapb.zio_grpc.TransformableService.TransformableServiceOps[ZElection, R, C](service)
    
    /**
     * Lets the zio-grpc server turn a ZElection implementation into a gRPC service definition.
     */
    implicit val genericBindable: scalapb.zio_grpc.GenericBindable[ZElection] = new scalapb.zio_grpc.GenericBindable[ZElection]{
      // Captures the ZIO runtime for R and registers each method under its ElectionGrpc
      // descriptor. Every handler calls provideSome(env), which builds the R with C the
      // implementation needs from the RequestContext of that call. observe uses the
      // server-streaming handler and the other four use the unary one. A method added to the trait
      // but not registered here is not served.
      def bind[R, C](serviceImpl: ZElection[R, C], env: zio.Has[scalapb.zio_grpc.RequestContext] => R with C): zio.URIO[R, _root_.io.grpc.ServerServiceDefinition] = zio.ZIO.runtime[R].map {
        runtime =>
          _root_.io.grpc.ServerServiceDefinition.builder(_root_.io.bidmachine.rollouts.pb.v3electionpb.v3election.ElectionGrpc.SERVICE)
          .addMethod(_root_.io.bidmachine.rollouts.pb.v3electionpb.v3election.ElectionGrpc.METHOD_CAMPAIGN, scalapb.zio_grpc.server.ZServerCallHandler.unaryCallHandler(runtime, (t: io.bidmachine.rollouts.pb.v3electionpb.v3election.CampaignRequest) => serviceImpl.campaign(t).provideSome(env)))
          .addMethod(_root_.io.bidmachine.rollouts.pb.v3electionpb.v3election.ElectionGrpc.METHOD_PROCLAIM, scalapb.zio_grpc.server.ZServerCallHandler.unaryCallHandler(runtime, (t: io.bidmachine.rollouts.pb.v3electionpb.v3election.ProclaimRequest) => serviceImpl.proclaim(t).provideSome(env)))
          .addMethod(_root_.io.bidmachine.rollouts.pb.v3electionpb.v3election.ElectionGrpc.METHOD_LEADER, scalapb.zio_grpc.server.ZServerCallHandler.unaryCallHandler(runtime, (t: io.bidmachine.rollouts.pb.v3electionpb.v3election.LeaderRequest) => serviceImpl.leader(t).provideSome(env)))
          .addMethod(_root_.io.bidmachine.rollouts.pb.v3electionpb.v3election.ElectionGrpc.METHOD_OBSERVE, scalapb.zio_grpc.server.ZServerCallHandler.serverStreamingCallHandler(runtime, (t: io.bidmachine.rollouts.pb.v3electionpb.v3election.LeaderRequest) => serviceImpl.observe(t).provideSome(env)))
          .addMethod(_root_.io.bidmachine.rollouts.pb.v3electionpb.v3election.ElectionGrpc.METHOD_RESIGN, scalapb.zio_grpc.server.ZServerCallHandler.unaryCallHandler(runtime, (t: io.bidmachine.rollouts.pb.v3electionpb.v3election.ResignRequest) => serviceImpl.resign(t).provideSome(env)))
          .build()
      }
    }
  }
  
  /**
   * Implementation that needs no environment and no request context.
   */
  type Election = ZElection[Any, Any]
  /**
   * Implementation that needs the environment R but ignores the request context.
   */
  type RElection[R] = ZElection[R, Any]
  /**
   * Implementation that receives the gRPC RequestContext of each call as its Context.
   */
  type RCElection[R] = ZElection[R, zio.Has[scalapb.zio_grpc.RequestContext]]
  
  /**
   * Environment type that carries the default client. It shares its name with the ElectionClient
   * object further down.
   */
  type ElectionClient = zio.Has[ElectionClient.Service]
  
  // accessor: io.bidmachine.rollouts.pb.v3electionpb.v3election.Election
  class ElectionAccessors[Context: zio.Tag](callOptions: zio.IO[io.grpc.Status, io.grpc.CallOptions]) extends scalapb.zio_grpc.CallOptionsMethods[ElectionAccessors[Context]] {
    /**
     * Secondary constructor that starts from CallOptions.DEFAULT.
     */
    def this()(implicit tag: zio.Tag[Context]) = this(zio.ZIO.succeed(io.grpc.CallOptions.DEFAULT))
    /**
     * Reads the client from the environment and calls withCallOptionsM with this accessor's
     * options. On ServiceStub that call replaces the stub's own options instead of combining with
     * them, so options given to managed or live do not apply to calls made through an accessor.
     */
    def campaign(request: io.bidmachine.rollouts.pb.v3electionpb.v3election.CampaignRequest): zio.ZIO[zio.Has[ElectionClient.ZService[Any, Context]] with Context, io.grpc.Status, io.bidmachine.rollouts.pb.v3electionpb.v3election.CampaignResponse] = zio.ZIO.accessM[zio.Has[ElectionClient.ZService[Any, Context]]](_.get.withCallOptionsM(callOptions).campaign(request))
    def proclaim(request: io.bidmachine.rollouts.pb.v3electionpb.v3election.ProclaimRequest): zio.ZIO[zio.Has[ElectionClient.ZService[Any, Context]] with Context, io.grpc.Status, io.bidmachine.rollouts.pb.v3electionpb.v3election.ProclaimResponse] = zio.ZIO.accessM[zio.Has[ElectionClient.ZService[Any, Context]]](_.get.withCallOptionsM(callOptions).proclaim(request))
    def leader(request: io.bidmachine.rollouts.pb.v3electionpb.v3election.LeaderRequest): zio.ZIO[zio.Has[ElectionClient.ZService[Any, Context]] with Context, io.grpc.Status, io.bidmachine.rollouts.pb.v3electionpb.v3election.LeaderResponse] = zio.ZIO.accessM[zio.Has[ElectionClient.ZService[Any, Context]]](_.get.withCallOptionsM(callOptions).leader(request))
    /**
     * Same lookup as the unary accessors, done with accessStream because observe returns a ZStream
     * rather than a single effect.
     */
    def observe(request: io.bidmachine.rollouts.pb.v3electionpb.v3election.LeaderRequest): zio.stream.ZStream[zio.Has[ElectionClient.ZService[Any, Context]] with Context, io.grpc.Status, io.bidmachine.rollouts.pb.v3electionpb.v3election.LeaderResponse] = zio.stream.ZStream.accessStream[zio.Has[ElectionClient.ZService[Any, Context]]](_.get.withCallOptionsM(callOptions).observe(request))
    def resign(request: io.bidmachine.rollouts.pb.v3electionpb.v3election.ResignRequest): zio.ZIO[zio.Has[ElectionClient.ZService[Any, Context]] with Context, io.grpc.Status, io.bidmachine.rollouts.pb.v3electionpb.v3election.ResignResponse] = zio.ZIO.accessM[zio.Has[ElectionClient.ZService[Any, Context]]](_.get.withCallOptionsM(callOptions).resign(request))
    /**
     * Runs f after the options effect already stored, so repeated calls stack in order. For
     * example, two mapCallOptionsM calls each adding a setting give options that carry both
     * settings.
     */
    def mapCallOptionsM(f: io.grpc.CallOptions => zio.IO[io.grpc.Status, io.grpc.CallOptions]): ElectionAccessors[Context] = new ElectionAccessors(callOptions.flatMap(f))
  }
  
  /**
   * Accessor object built on CallOptions.DEFAULT, so ElectionClient.campaign(req) and the other
   * methods work directly against a ZService in the environment.
   */
  object ElectionClient extends ElectionAccessors[Any](zio.ZIO.succeed(io.grpc.CallOptions.DEFAULT)) {
    /**
     * Client-side interface. Besides the five calls, it lets callers swap the call-options effect
     * or the metadata effect and get back a new client.
     */
    trait ZService[R, Context] extends scalapb.zio_grpc.CallOptionsMethods[ZService[R, Context]] {
      def campaign(request: io.bidmachine.rollouts.pb.v3electionpb.v3election.CampaignRequest): zio.ZIO[R with Context, io.grpc.Status, io.bidmachine.rollouts.pb.v3electionpb.v3election.CampaignResponse]
      def proclaim(request: io.bidmachine.rollouts.pb.v3electionpb.v3election.ProclaimRequest): zio.ZIO[R with Context, io.grpc.Status, io.bidmachine.rollouts.pb.v3electionpb.v3election.ProclaimResponse]
      def leader(request: io.bidmachine.rollouts.pb.v3electionpb.v3election.LeaderRequest): zio.ZIO[R with Context, io.grpc.Status, io.bidmachine.rollouts.pb.v3electionpb.v3election.LeaderResponse]
      def observe(request: io.bidmachine.rollouts.pb.v3electionpb.v3election.LeaderRequest): zio.stream.ZStream[R with Context, io.grpc.Status, io.bidmachine.rollouts.pb.v3electionpb.v3election.LeaderResponse]
      def resign(request: io.bidmachine.rollouts.pb.v3electionpb.v3election.ResignRequest): zio.ZIO[R with Context, io.grpc.Status, io.bidmachine.rollouts.pb.v3electionpb.v3election.ResignResponse]
      /**
       * Replaces the headers effect, and with it the Context type the calls require, which becomes
       * C.
       */
      def withMetadataM[C](headersEffect: zio.ZIO[C, io.grpc.Status, scalapb.zio_grpc.SafeMetadata]): ZService[R, C]
      def withCallOptionsM(callOptions: zio.IO[io.grpc.Status, io.grpc.CallOptions]): ZService[R, Context]
      /**
       * Constant headers. The effect is wrapped in ZIO.succeed, so the resulting client needs no
       * Context.
       */
      def withMetadata(headers: scalapb.zio_grpc.SafeMetadata): ZService[R, Any] = withMetadataM(zio.ZIO.succeed(headers))
    }
    
    type Service = ZService[Any, Any]
    type Accessors[Context] = ElectionAccessors[Context]
    
    /**
     * Immutable client over a ZChannel. Every with or map method returns a new stub, and the
     * original stub keeps its options and headers.
     */
    private[this] class ServiceStub[R, Context](channel: scalapb.zio_grpc.ZChannel[R], options: zio.IO[io.grpc.Status, io.grpc.CallOptions], headers: zio.ZIO[Context, io.grpc.Status, scalapb.zio_grpc.SafeMetadata]) extends ZService[R, Context] {
      /**
       * The headers effect runs before the options effect on each call. If either one fails, the
       * call fails with that Status and no request is sent.
       */
      def campaign(request: io.bidmachine.rollouts.pb.v3electionpb.v3election.CampaignRequest): zio.ZIO[R with Context, io.grpc.Status, io.bidmachine.rollouts.pb.v3electionpb.v3election.CampaignResponse] = headers.zip(options).flatMap {
        case (headers, options) =>
          scalapb.zio_grpc.client.ClientCalls.unaryCall(channel, _root_.io.bidmachine.rollouts.pb.v3electionpb.v3election.ElectionGrpc.METHOD_CAMPAIGN, options, headers, request)
      }
      def proclaim(request: io.bidmachine.rollouts.pb.v3electionpb.v3election.ProclaimRequest): zio.ZIO[R with Context, io.grpc.Status, io.bidmachine.rollouts.pb.v3electionpb.v3election.ProclaimResponse] = headers.zip(options).flatMap {
        case (headers, options) =>
          scalapb.zio_grpc.client.ClientCalls.unaryCall(channel, _root_.io.bidmachine.rollouts.pb.v3electionpb.v3election.ElectionGrpc.METHOD_PROCLAIM, options, headers, request)
      }
      def leader(request: io.bidmachine.rollouts.pb.v3electionpb.v3election.LeaderRequest): zio.ZIO[R with Context, io.grpc.Status, io.bidmachine.rollouts.pb.v3electionpb.v3election.LeaderResponse] = headers.zip(options).flatMap {
        case (headers, options) =>
          scalapb.zio_grpc.client.ClientCalls.unaryCall(channel, _root_.io.bidmachine.rollouts.pb.v3electionpb.v3election.ElectionGrpc.METHOD_LEADER, options, headers, request)
      }
      /**
       * fromEffect evaluates headers and options once, when the stream starts, and then opens one
       * server-streaming call whose responses become the elements of the stream.
       */
      def observe(request: io.bidmachine.rollouts.pb.v3electionpb.v3election.LeaderRequest): zio.stream.ZStream[R with Context, io.grpc.Status, io.bidmachine.rollouts.pb.v3electionpb.v3election.LeaderResponse] = zio.stream.ZStream.fromEffect(headers.zip(options)).flatMap {
        case (headers, options) =>
          scalapb.zio_grpc.client.ClientCalls.serverStreamingCall(channel, _root_.io.bidmachine.rollouts.pb.v3electionpb.v3election.ElectionGrpc.METHOD_OBSERVE, options, headers, request)
      }
      def resign(request: io.bidmachine.rollouts.pb.v3electionpb.v3election.ResignRequest): zio.ZIO[R with Context, io.grpc.Status, io.bidmachine.rollouts.pb.v3electionpb.v3election.ResignResponse] = headers.zip(options).flatMap {
        case (headers, options) =>
          scalapb.zio_grpc.client.ClientCalls.unaryCall(channel, _root_.io.bidmachine.rollouts.pb.v3electionpb.v3election.ElectionGrpc.METHOD_RESIGN, options, headers, request)
      }
      /**
       * Composes f onto the existing options effect, and keeps the channel and the headers.
       */
      def mapCallOptionsM(f: io.grpc.CallOptions => zio.IO[io.grpc.Status, io.grpc.CallOptions]): ZService[R, Context] = new ServiceStub(channel, options.flatMap(f), headers)
      /**
       * Keeps the channel and the options, and swaps in the new headers effect.
       */
      override def withMetadataM[C](headersEffect: zio.ZIO[C, io.grpc.Status, scalapb.zio_grpc.SafeMetadata]): ZService[R, C] = new ServiceStub(channel, options, headersEffect)
      /**
       * Replaces the options effect entirely, so the options this stub held before are dropped.
       */
      def withCallOptionsM(callOptions: zio.IO[io.grpc.Status, io.grpc.CallOptions]): ZService[R, Context] = new ServiceStub(channel, callOptions, headers)
    }
    
    /**
     * Wraps the managed channel in a stub, so the channel lives exactly as long as the Managed.
     * The defaults are CallOptions.DEFAULT and freshly made empty SafeMetadata.
     */
    def managed[R, Context](
      managedChannel: scalapb.zio_grpc.ZManagedChannel[R],
      options: zio.IO[io.grpc.Status, io.grpc.CallOptions] = zio.ZIO.succeed(io.grpc.CallOptions.DEFAULT),
      headers: zio.ZIO[Context, io.grpc.Status, scalapb.zio_grpc.SafeMetadata] = scalapb.zio_grpc.SafeMetadata.make
    ): zio.Managed[Throwable, ZService[R, Context]] = managedChannel.map(new ServiceStub[R, Context](_, options, headers))
    
    // Layer that creates a new client from a given managed scoped channel
    def live[R, Context: zio.Tag](
      managedChannel: scalapb.zio_grpc.ZManagedChannel[R],
      options: zio.IO[io.grpc.Status, io.grpc.CallOptions] = zio.ZIO.succeed(io.grpc.CallOptions.DEFAULT),
      headers: zio.ZIO[Context, io.grpc.Status, scalapb.zio_grpc.SafeMetadata] = scalapb.zio_grpc.SafeMetadata.make
    ): zio.ZLayer[R, Throwable, zio.Has[ZService[Any, Context]]] =
      // Provides R to the channel once, when the layer is built, so the client it exposes needs no
      // environment. Context stays open for the headers effect, which is why it needs a Tag.
      zio.ZLayer.fromFunctionManaged((r: R) => managed[Any, Context](managedChannel.map(_.provide(r)), options, headers))
  }
  
}
