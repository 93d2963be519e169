/*
 * Identifies a targeting attribute; equality and hash codes depend solely on id.
 */
package io.bidmachine.rollouts.targeting.ast

case class Attr(id: String) {
  override def hashCode(): Int = id.hashCode
  override def equals(obj: Any): Boolean = obj match {
    case attr: Attr => id.equals(attr.id)
    case _          => false
  }
}
