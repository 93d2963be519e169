/*
 * Defines a closed set of attribute value kinds as an enumeratum enum, so each kind can be listed
 * or looked up by name.
 */
package io.bidmachine.rollouts.targeting.validation

import enumeratum.{EnumEntry, Enum}

sealed abstract class AttributeType extends EnumEntry

object AttributeType extends Enum[AttributeType] {
  case object Bool extends AttributeType
  case object Numeric extends AttributeType
  case object String extends AttributeType
  case object Array extends AttributeType
  case object Version extends AttributeType

  /**
   * findValues collects the case objects declared inside this object, in declaration order;
   * entries declared elsewhere are not included.
   */
  override val values = findValues
}
