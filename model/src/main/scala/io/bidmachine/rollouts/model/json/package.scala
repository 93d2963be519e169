package io.bidmachine.rollouts.model

import io.circe.Codec

/**
 * Members of this package object are what `import json._` brings in.
 */
package object json {
  implicit val EnvironmentCodec: Codec[Environment] = json.RolloutsCodecs.EnvironmentCodec
}
