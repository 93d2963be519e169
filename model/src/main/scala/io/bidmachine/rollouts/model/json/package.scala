package io.bidmachine.rollouts.model

import io.circe.Codec

/**
 * Members of this package object are what `import json._` brings in.
 */
package object json {
  implicit val EnvironmentCodec: Codec[Environment] = json.RolloutsCodecs.EnvironmentCodec

  /**
   * The codecs the server stores with: the one RolloutsCodecs instance, derived once.
   */
  val rollouts: RolloutsCodecs = RolloutsCodecs

  /**
   * The codecs of the namespace view and all that it holds: the same instance.
   */
  val all: RolloutsCodecs = RolloutsCodecs
}
