/*
 * Defines a tag by its name and orders tags by the name's underlying value.
 */
package io.bidmachine.rollouts.model

import cats.Order
import cats.syntax.all._

final case class Tag(name: TagName)

object Tag {

  implicit val order: Order[Tag] = Order.by(_.name.value)

  /**
   * Derived from the cats Order, so standard library sorting agrees with cats comparisons.
   */
  implicit val ordering: Ordering[Tag] = order.toOrdering
}
