/*
 * Two immutable case classes hold settings: FeaturesConfig nests a ClientConfig alongside the
 * environment, namespace, update interval and indexed attributes.
 */
package io.bidmachine.rollouts.sdk

import io.bidmachine.rollouts.model.{ EnvironmentId, NamespaceId }

import scala.collection.immutable.Seq
import scala.concurrent.duration.FiniteDuration

/**
 * indexedAttributes defaults to an empty immutable Seq, so callers may leave it out.
 */
final case class FeaturesConfig(
    clientConfig: ClientConfig,
    environmentId: EnvironmentId,
    namespaceId: NamespaceId,
    updateInterval: FiniteDuration,
    indexedAttributes: Seq[IndexAttr] = Seq.empty
)

final case class ClientConfig(
    authorizationToken: String,
    endpoint: String,
    path: String
)
