/*
 * Supplies random doubles as an effect, by default suspending Scala's shared global generator
 * through Sync.
 */
package io.bidmachine.rollouts.sdk

import cats.effect.Sync

private[sdk] trait Random[F[_]] {
  def nextDouble: F[Double]
}

private[sdk] object Random {
  def apply[F[_]](implicit F: Random[F]): Random[F] = F

  implicit def genRandomInstance[F[_]: Sync]: Random[F] = new Random[F] {
    // Delay postpones the draw until the effect runs, so each run gets a new value.
    def nextDouble: F[Double] = Sync[F].delay(scala.util.Random.nextDouble())
  }
}
