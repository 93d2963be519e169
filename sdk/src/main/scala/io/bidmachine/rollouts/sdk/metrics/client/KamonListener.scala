/*
 * beforeRequest starts the latency timer, raises the in-progress gauge and records the request
 * size, handing timer and gauge back as collectors. On exception the failure counter is
 * incremented, on success the response size and status counter are recorded; both paths then stop
 * the timer and lower the gauge, which stays balanced only if one follows each beforeRequest.
 */
package io.bidmachine.rollouts.sdk.metrics.client

import kamon.metric._
import sttp.client3.listener.RequestListener
import sttp.client3.{Identity, Request, Response}

class KamonListener(
    builder: ClientMetricBuilder
) extends RequestListener[Identity, KamonBackend.RequestCollectors] {

  override def beforeRequest(request: Request[_, _]): KamonBackend.RequestCollectors = {
    val timer = builder.reqToHistogram(request).map(_.start())
    val gauge = builder.reqToInProgressGauge(request).map(_.increment())
    builder
      .reqToSizeHistogram(request)
      .foreach { h =>
        // A body without a known content length records nothing.
        request.contentLength.foreach(h.record)
      }
    (timer, gauge)
  }

  @inline
  private def recordCollectors(
      collectors: KamonBackend.RequestCollectors
  ): Unit = {
    val (timer, progress) = collectors
    timer.foreach(_.stop())
    progress.foreach(_.decrement())
  }

  override def requestException(
      request: Request[_, _],
      collectors: KamonBackend.RequestCollectors,
      e: Exception
  ): Identity[Unit] = {
    builder.reqToFailureCounter(request).foreach(_.increment())
    recordCollectors(collectors)
  }

  override def requestSuccessful(
      request: Request[_, _],
      response: Response[_],
      collectors: KamonBackend.RequestCollectors
  ): Unit = {
    builder.resToSizeHistogram(response).foreach { h =>
      response.contentLength.foreach(h.record)
    }
    builder.reqToOutcomeCounter(request, response).foreach(_.increment())
    recordCollectors(collectors)
  }
}
