/*
 * Derives circe Encoder and Decoder instances for a newtype N by coercing the existing instances
 * of its underlying type R, without wrapping them.
 */
package io.bidmachine.rollouts.model.json

import io.circe.{Decoder, Encoder}
import io.estatico.newtype.Coercible

trait CoercibleCirce {
  implicit def coercibleEncoder[R, N](implicit ev: Coercible[Encoder[R], Encoder[N]], R: Encoder[R]): Encoder[N] = ev(R)

  implicit def coercibleDecoder[R, N](implicit ev: Coercible[Decoder[R], Decoder[N]], R: Decoder[R]): Decoder[N] = ev(R)
}
