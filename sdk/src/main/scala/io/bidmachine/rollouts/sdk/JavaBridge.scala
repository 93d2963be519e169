package io.bidmachine.rollouts.sdk

import _root_.java.util

import cats.effect.{IO, Resource}
import cats.effect.unsafe.IORuntime
import io.bidmachine.rollouts.model._
import io.bidmachine.rollouts.sdk.models.{Context, Feature, FeatureState, Lot, Variables}
import io.bidmachine.rollouts.targeting.ast.{Attr, Value}

import _root_.java.util.concurrent.TimeoutException
import scala.concurrent.duration.{DurationInt, FiniteDuration}
import scala.jdk.CollectionConverters._

/** Blocking Java-friendly wrapper around [[Features]].
  *
  * Every call runs on the given [[IORuntime]] and throws [[TimeoutException]] if it does not
  * complete within the configured timeout. Call [[close]] when done to release the underlying resources.
  */
final class JavaBridge private (
    features: Features[IO],
    releaseIO: IO[Unit],
    runtime: IORuntime,
    timeout: FiniteDuration
) {
  import JavaBridge._

  /**
   * Failures raised inside the IO are rethrown to the caller. A `None` result means the call
   * outran `timeout` and is reported as TimeoutException instead.
   */
  private def run[A](io: IO[A]): A = io.unsafeRunTimed(timeout)(runtime) match {
    case scala.Some(v) => v
    case _             => throw new TimeoutException(s"IO did not complete within $timeout")
  }

  def matchAllFeatures(ctx: Context): Lot =
    run(features.matchAllFeatures(ctx))

  def matchFeature(featureId: String, ctx: Context): Lot =
    run(features.matchFeature(assumeFeatureId(featureId), ctx))

  def matchFeatures(featureIds: util.List[String], ctx: Context): Lot =
    // Every id is validated before the IO starts, so one invalid id throws
    // IllegalArgumentException and nothing is matched.
    run(features.matchFeatures(featureIds.asScala.map(assumeFeatureId).toList, ctx))

  def matchScope(scopeId: String, ctx: Context): Lot =
    run(features.matchScope(assumeScopeId(scopeId), ctx))

  def findById(featureId: String): Feature =
    // An absent feature becomes null for Java callers.
    run(features.findById(assumeFeatureId(featureId))).orNull

  def findByTags(tags: Array[String]): util.List[Feature] =
    run(features.findByTags(tags.toSeq: _*)).asJava

  /**
   * Release uses the same per-call timeout as lookups (100 ms by default), so a slow shutdown
   * surfaces as TimeoutException from close.
   */
  def close(): Unit = run(releaseIO)
}

object JavaBridge {

  /** Default per-call timeout for [[JavaBridge#matchAllFeatures]] and friends. */
  private val DefaultTimeout: FiniteDuration = 100.millis

  /** Timeout applied to the initial `Features.make` in [[create]]. */
  private val InitTimeout: FiniteDuration = 30.seconds

  /**
   * Overloads stand in for default arguments, which Java cannot use. All of them delegate to the
   * full form.
   */
  def create(
    authToken: String,
    endpoint: String,
    apiPath: String,
    environmentId: String,
    namespaceId: String,
    updateIntervalSeconds: Int
  ): JavaBridge = create(authToken, endpoint, apiPath, environmentId, namespaceId, updateIntervalSeconds, DefaultTimeout)

  def create(
    authToken: String,
    endpoint: String,
    apiPath: String,
    environmentId: String,
    namespaceId: String,
    updateIntervalSeconds: Int,
    indexedAttributes: util.List[IndexAttr]
  ): JavaBridge = create(
    authToken,
    endpoint,
    apiPath,
    environmentId,
    namespaceId,
    updateIntervalSeconds,
    DefaultTimeout,
    indexedAttributes
  )

  def create(
    authToken: String,
    endpoint: String,
    apiPath: String,
    environmentId: String,
    namespaceId: String,
    updateIntervalSeconds: Int,
    timeout: FiniteDuration
  ): JavaBridge = create(
    authToken,
    endpoint,
    apiPath,
    environmentId,
    namespaceId,
    updateIntervalSeconds,
    timeout,
    util.Collections.emptyList()
  )

  def create(
    authToken: String,
    endpoint: String,
    apiPath: String,
    environmentId: String,
    namespaceId: String,
    updateIntervalSeconds: Int,
    timeout: FiniteDuration,
    indexedAttributes: util.List[IndexAttr]
  ): JavaBridge = {
    val clientConfig = ClientConfig(authorizationToken = authToken, endpoint = endpoint, path = apiPath)
    val config       = FeaturesConfig(
      clientConfig = clientConfig,
      environmentId = assumeEnvironmentId(environmentId),
      namespaceId = assumeNamespaceId(namespaceId),
      updateInterval = updateIntervalSeconds.seconds,
      indexedAttributes = indexedAttributes.asScala.toSeq
    )
    val clientFactory: FeaturesConfig => Resource[IO, RolloutsClient[IO]] = cfg =>
      RolloutsClient.make[IO](cfg.clientConfig, cfg.namespaceId, cfg.environmentId)

    // All bridges share the global runtime.
    val runtime: IORuntime = IORuntime.global

    // `allocated` separates acquisition from its finaliser, so `releaseIO` is the only way to free
    // the client. Initial loading gets the longer InitTimeout rather than the per-call one; on
    // timeout the allocation is cancelled, which releases what it had acquired.
    val (underlying, releaseIO) = Features
      .make[IO](config, clientFactory)
      .allocated
      .timeoutTo(InitTimeout, IO.raiseError(new TimeoutException(s"Failed to initialize Rollouts SDK within $InitTimeout")))
      .unsafeRunSync()(runtime)

    new JavaBridge(underlying, releaseIO, runtime, timeout)
  }

  /** Convert a raw string into a typed [[FeatureId]]. Throws [[IllegalArgumentException]] on invalid input. */
  def assumeFeatureId(s: String): FeatureId =
    FeatureId.from(s).fold(err => throw new IllegalArgumentException(err), identity)

  /** Convert a raw string into a typed [[ScopeId]]. Throws [[IllegalArgumentException]] on invalid input. */
  def assumeScopeId(s: String): ScopeId =
    ScopeId.from(s).fold(err => throw new IllegalArgumentException(err), identity)

  /** Convert a raw string into a typed [[EnvironmentId]]. Throws [[IllegalArgumentException]]. */
  def assumeEnvironmentId(s: String): EnvironmentId =
    EnvironmentId.from(s).fold(err => throw new IllegalArgumentException(err), identity)

  /** Convert a raw string into a typed [[NamespaceId]]. Throws [[IllegalArgumentException]]. */
  def assumeNamespaceId(s: String): NamespaceId =
    NamespaceId.from(s).fold(err => throw new IllegalArgumentException(err), identity)

  /** Builds a [[Context]] from a key and a Java map of attributes for convenient use from Java.
    *
    * Supported attribute value types: [[String]], [[Number]], [[Boolean]], and [[java.util.List]]
    * (whose elements are converted by the same scalar rules; unsupported element types are dropped).
    * [[Number]] is widened to [[Double]]. All other types, and missing keys, map to `None`.
    */
  def makeContext(key: String, attributes: util.Map[String, AnyRef]): Context = {
    // The map is read on every attribute lookup, not copied here, so changes made to it after
    // makeContext are seen by later evaluations.
    val attrFn: Attr => scala.Option[Value] = attr =>
      attributes.get(attr.id) match {
        // A missing key and a key mapped to null both give None.
        case null          => None
        case v: String     => Some(Value.StringValue(v))
        // Widening to double loses precision above 2^53. For example, 9007199254740993L becomes
        // 9007199254740992.0.
        case v: Number     => Some(Value.NumericValue(v.doubleValue()))
        case v: _root_.java.lang.Boolean => Some(if (v) Value.BoolValue.True else Value.BoolValue.False)
        case v: util.List[_] =>
          // Elements go through toValue, which has no list case, so nested lists and nulls are
          // dropped. An empty list still yields an empty ArrayValue, not None.
          Some(Value.ArrayValue(v.asScala.flatMap(toValue).toVector))
        case _             => None
      }
    Context(key = key, attributes = attrFn)
  }

  private def toValue(v: Any): scala.Option[Value] = v match {
    case s: String  => Some(Value.StringValue(s))
    case n: Number  => Some(Value.NumericValue(n.doubleValue()))
    case b: Boolean => Some(if (b) Value.BoolValue.True else Value.BoolValue.False)
    case _          => None
  }

  /** Extract a [[FeatureState]] for the given feature from a [[Lot]]. Returns `null` if absent. */
  def getState(lot: Lot, featureId: String): FeatureState =
    lot.state.collectFirst {
      // Ids are compared by string form with a linear scan. An invalid id string returns null here
      // rather than throwing as assumeFeatureId does.
      case (fid, state) if fid.toString == featureId => state
    }.orNull

  /** Extract a [[VariableValue]] for the given variable from a [[Variables]] bag. Returns `null` if absent. */
  def getVariable(variables: Variables, variableId: String): VariableValue =
    variables.underlying.collectFirst {
      case (vid, variable) if vid.toString == variableId => variable.value
    }.orNull

  /** Decode a list variable with the [[Variables.Decode]] instances. Each returns `null` if absent or of another type. */
  def getStringList(variables: Variables, variableId: String): util.List[String] =
    Option(getVariable(variables, variableId)).flatMap(Variables.Decode[List[String]].decode).map(_.asJava).orNull

  def getLongList(variables: Variables, variableId: String): util.List[_root_.java.lang.Long] =
    Option(getVariable(variables, variableId)).flatMap(Variables.Decode[List[Int]].decode).map(_.map(Long.box(_)).asJava).orNull

  def getDoubleList(variables: Variables, variableId: String): util.List[_root_.java.lang.Double] =
    Option(getVariable(variables, variableId)).flatMap(Variables.Decode[List[Double]].decode).map(_.map(Double.box).asJava).orNull

  def getBooleanList(variables: Variables, variableId: String): util.List[_root_.java.lang.Boolean] =
    Option(getVariable(variables, variableId)).flatMap(Variables.Decode[List[Boolean]].decode).map(_.map(Boolean.box).asJava).orNull

  /** The lot's variant combo ids as exposure ids; a holdout gives [[models.ExposureId.GlobalControl]]. */
  def getExposureIds(lot: Lot): Array[Long] = lot.variantComboIds.map(id => models.ExposureId(id.toLong).value).toArray

  /**
   * Convert an array of (feature id, state) pairs into a scala `Map[FeatureId, FeatureState]`.
   * Entries with an invalid feature id are dropped.
   */
  def stateOf(entries: Array[(String, FeatureState)]): Map[FeatureId, FeatureState] =
    // With duplicate ids, `toMap` keeps the last entry.
    entries.flatMap { case (k, v) => FeatureId.from(k).toOption.map(_ -> v) }.toMap

  /** Returns variant combo ids as a Java int array for convenient use from Java. */
  def getVariantComboIds(lot: Lot): Array[Int] = lot.variantComboIds.toArray
}
