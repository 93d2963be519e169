/*
 * Pairs an attribute-to-value lookup with an optional hash, which defaults to none.
 */
package io.bidmachine.rollouts.targeting

import io.bidmachine.rollouts.targeting.ast.{Attr, Value}
import io.bidmachine.rollouts.targeting.matching.Hash

case class Sample(sample: Attr => Option[Value],
                  hash: Option[Hash] = None) {
  /**
   * Calls the lookup directly, so a Sample can be applied like a function.
   */
  def apply(attr: Attr): Option[Value] = sample(attr)
}
