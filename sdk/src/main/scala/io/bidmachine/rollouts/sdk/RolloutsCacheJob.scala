/*
 * Keeps the shared namespace data in step with the rollouts service. Each load replaces the data
 * only when a view arrives. The update loop repeats loads forever, with a fixed pause between
 * them.
 */
package io.bidmachine.rollouts.sdk

import cats.effect.{Ref, Temporal}
import cats.syntax.all._
import com.typesafe.scalalogging.LazyLogging

import scala.concurrent.duration.FiniteDuration

private[sdk] class RolloutsCacheJob[F[_]: Temporal](
  rolloutsClient:    RolloutsClient[F],
  namespaceData:     Ref[F, NamespaceData],
  indexedAttributes: Seq[IndexAttr] = Seq.empty)
    extends LazyLogging {

  def loadRollouts: F[Unit] =
    rolloutsClient.getNamespaceView
      .flatMap(_.traverse { newerView =>
        // Rebuilds the data from the fresh view; a None view leaves the previous data untouched.
        namespaceData.set(NamespaceData(newerView, indexedAttributes))
      })
      .void

  def updateRollouts(updateInterval: FiniteDuration): F[Unit] = {
    // attempt turns a failed load into a Left, so one error cannot end the loop.
    loadRollouts.attempt
      .flatMap { result =>
        result.leftMap(e => logger.warn("Failed to update rollouts cache", e))
        Temporal[F].sleep(updateInterval)
      }
  }.foreverM
}
