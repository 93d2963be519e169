/*
 * Derives Caliban output schemas and argument builders for a wrapped type N from the existing
 * instance for its representation R, using a newtype coercion.
 */
package io.bidmachine.rollouts.common.schema

import caliban.schema.{ArgBuilder, Schema}
import io.estatico.newtype.Coercible

trait RefinedSchemaLowPriority {
  implicit def coercibleSchema[R, N, S](implicit ev: Coercible[Schema[S, R], Schema[S, N]], R: Schema[S, R]): Schema[S, N] = ev(R)
  implicit def coercibleArgs[R, N](implicit ev: Coercible[ArgBuilder[R], ArgBuilder[N]], R: ArgBuilder[R]): ArgBuilder[N]   = ev(R)
}
