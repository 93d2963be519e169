/*
 * Wraps a delegate backend so every request reports to KamonListener, lifting that Identity
 * listener into the delegate's effect through its response monad.
 */
package io.bidmachine.rollouts.sdk.metrics.client

import kamon.metric._
import sttp.client3.listener.{ListenerBackend, RequestListener}
import sttp.client3.{FollowRedirectsBackend, SttpBackend}

object KamonBackend {

  type RequestCollectors = (Option[Timer.Started], Option[Gauge])

  def apply[F[_], P](
      mb: MetricBuilding
  )(delegate: SttpBackend[F, P],
    builder: ClientMetricBuilder = new ClientMetricBuilder.Default(mb)
  ): SttpBackend[F, P] =
    // Redirects are followed outside the listener, so each hop is timed and counted as a separate
    // request.
    new FollowRedirectsBackend(
      new ListenerBackend[F, P, RequestCollectors](
        delegate,
        RequestListener.lift(
          new KamonListener(builder),
          delegate.responseMonad
        )
      )
    )
}
