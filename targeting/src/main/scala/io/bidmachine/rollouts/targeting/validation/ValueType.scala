/*
 * Declares a closed enumeratum set of five value kinds, which can be listed or looked up by name
 * through the companion.
 */
package io.bidmachine.rollouts.targeting.validation

import enumeratum.{Enum, EnumEntry}

sealed abstract class ValueType extends EnumEntry

object ValueType extends Enum[ValueType] {
  case object Bool extends ValueType
  case object Numeric extends ValueType
  case object String extends ValueType
  case object Array extends ValueType
  case object Version extends ValueType

  /**
   * findValues gathers the case objects above at compile time, so a new kind needs only a new case
   * object.
   */
  override def values = findValues
}
