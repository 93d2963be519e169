/*
 * Pairs an attribute lookup function with a Hash, usable as Attributes.
 */
package io.bidmachine.rollouts.targeting

import io.bidmachine.rollouts.targeting.ast.Attr
import io.bidmachine.rollouts.targeting.ast.Value
import io.bidmachine.rollouts.targeting.matching.Hash

case class SampleWithHash(sample: Attr => Option[Value], hash: Hash) extends Attributes {
  /**
   * Delegates unchanged to sample.
   */
  def apply(attr: Attr): Option[Value] = sample(attr)
}
