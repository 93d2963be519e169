/*
 * Produces a traffic percentage for rollout decisions, either from a hash chained through derive
 * calls or from a random draw. HashBased mixes each context into its hash, so the same chain of
 * contexts gives the same percentage, while TrueRandom ignores context.
 */
package io.bidmachine.rollouts.sdk.models

import io.bidmachine.rollouts.model.EntityId

import java.util.concurrent.ThreadLocalRandom
import scala.util.hashing.MurmurHash3

sealed trait Sampling {
  def derive(context: Int): Sampling

  def derive(context: String): Sampling

  def deriveForId(id: EntityId): Sampling = derive(id.toString)

  // Traffic is in [0d, 100d] interval
  def traffic(): Double = this match {
    // The sign kept by % is removed with abs, e.g. hash 1234567 gives 234567, then 0.234567 * 100
    // = 23.4567.
    case Sampling.HashBased(hash) => (Math.abs(hash % Sampling.MaxHashValue) / Sampling.MaxHashValue.toDouble) * 100
    case Sampling.TrueRandom      =>
      Sampling.testRandomValue match {
        case None        => ThreadLocalRandom.current.nextDouble * 100
        case Some(value) => value
      }
  }
}

object Sampling {
  private val MaxHashValue                                  = 1000000
  /**
   * When set, it replaces the random draw and is returned as is, without scaling by 100.
   */
  private[sdk] var testRandomValue: Option[Double] = None

  final case class HashBased(hash: Int) extends Sampling {
    override def derive(context: Int): Sampling    = HashBased(MurmurHash3.mix(hash, context))
    override def derive(context: String): Sampling = HashBased(MurmurHash3.stringHash(context, hash))
  }

  case object TrueRandom          extends Sampling {
    override def derive(context: Int): Sampling    = this
    override def derive(context: String): Sampling = this
  }
}
