/*
 * A closed set of descriptors that name an attribute by id; Simple and Interval also carry a
 * width, and Interval adds min and max.
 */
package io.bidmachine.rollouts.sdk

/**
 * Sealed, so the compiler checks matches over these four cases for exhaustiveness.
 */
sealed trait IndexAttr {
  def attributeId: String
}

object IndexAttr {
  final case class Simple(attributeId: String, width: Int)                        extends IndexAttr
  final case class Variants(attributeId: String)                                  extends IndexAttr
  final case class Bool(attributeId: String)                                      extends IndexAttr
  final case class Interval(attributeId: String, min: Double, max: Double, width: Int) extends IndexAttr
}
