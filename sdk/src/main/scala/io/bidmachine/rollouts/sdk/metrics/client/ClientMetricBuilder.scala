/*
 * Builds Kamon instruments for sttp client calls: request metrics are tagged with the HTTP method
 * and a sanitized path, and response metrics with a status class such as 2xx. Each method returns
 * an Option, and callers record only when it is Some, so an implementation can switch a metric off
 * by returning None; Default returns Some for all six. The outcome counter carries both tag sets,
 * while the response size histogram carries only the code tag.
 */
package io.bidmachine.rollouts.sdk.metrics.client

import cats.syntax.option._
import kamon.metric._
import kamon.tag.TagSet
import sttp.client3.{Request, Response}
import sttp.model.StatusCode

trait ClientMetricBuilder {

  def mb: MetricBuilding

  def reqToHistogram(req: Request[_, _]): Option[Timer]

  def reqToInProgressGauge(req: Request[_, _]): Option[Gauge]

  def reqToOutcomeCounter(req: Request[_, _], res: Response[_]): Option[Counter]

  def reqToFailureCounter(req: Request[_, _]): Option[Counter]

  def reqToSizeHistogram(req: Request[_, _]): Option[Histogram]

  def resToSizeHistogram(res: Response[_]): Option[Histogram]
}

object ClientMetricBuilder {

  /**
    * Default metric builder.
    *
    * Metrics:
    * - sttp_request_latency{method, path} - Timer
    * - sttp_requests_in_progress{method, path} - Gauge
    * - sttp_requests_status_count{method, path, code} - Counter
    * - sttp_requests_failure_count{method, path} - Counter
    * - sttp_request_size_bytes{method, path} - Histogram
    * - sttp_response_size_bytes{code} - Histogram
    */
  class Default(
      val mb: MetricBuilding
  ) extends ClientMetricBuilder {
    private val RequestLatencyTimerName     = "sttp_request_latency"
    private val RequestsInProgressGaugeName = "sttp_requests_in_progress"
    private val StatusCounterName           = "sttp_requests_status_count"
    private val FailureCounterName          = "sttp_requests_failure_count"
    private val RequestSizeName             = "sttp_request_size_bytes"
    private val ResponseSizeName            = "sttp_response_size_bytes"

    /**
     * Path segments are joined with underscores before sanitizing, so /flags/my-key becomes
     * flags_my-key and then flags_my_key; the query string is not part of the tag.
     */
    private def requestTags(r: Request[_, _]): TagSet.Builder =
      TagSet
        .builder()
        .add(
          "method",
          r.method.method
        )
        .add(
          "path",
          sanitize(r.uri.path.mkString("_"))
        )

    private def responseTags(r: Response[_]): TagSet.Builder =
      TagSet
        .builder()
        .add(
          "code",
          r.code match {
            case sc if sc.isInformational => "1xx"
            case sc if sc.isSuccess       => "2xx"
            case sc if sc.isRedirect      => "3xx"
            case sc if sc.isClientError   => "4xx"
            case sc if sc.isServerError   => "5xx"
            case _                        => "?xx"
          }
        )

    override def reqToHistogram(req: Request[_, _]): Option[Timer] =
      mb.timer(RequestLatencyTimerName)
        .withTags(
          requestTags(req).build()
        )
        .some

    override def reqToInProgressGauge(req: Request[_, _]): Option[Gauge] =
      mb.gauge(RequestsInProgressGaugeName)
        .withTags(
          requestTags(req).build()
        )
        .some

    override def reqToOutcomeCounter(req: Request[_, _], res: Response[_]): Option[Counter] =
      mb.counter(StatusCounterName)
        .withTags(
          requestTags(req).add(responseTags(res).build()).build()
        )
        .some

    override def reqToFailureCounter(req: Request[_, _]): Option[Counter] =
      mb.counter(FailureCounterName)
        .withTags(
          requestTags(req).build()
        )
        .some

    override def reqToSizeHistogram(req: Request[_, _]): Option[Histogram] =
      mb.histogram(RequestSizeName)
        .withTags(
          requestTags(req).build()
        )
        .some

    override def resToSizeHistogram(res: Response[_]): Option[Histogram] =
      mb.histogram(ResponseSizeName)
        .withTags(
          responseTags(res).build()
        )
        .some
  }

  /**
   * Every character other than a letter, digit or underscore becomes _, runs of _ collapse to one,
   * and one edge underscore is trimmed from each side; for example "a--b." gives "a__b_", then
   * "a_b_", then "a_b". Because runs collapse first, no leading or trailing underscore survives.
   */
  def sanitize(str: String): String =
    str
      .replaceAll("[^a-zA-Z0-9_]", "_")
      .replaceAll("_+", "_")
      .stripPrefix("_")
      .stripSuffix("_")
}
