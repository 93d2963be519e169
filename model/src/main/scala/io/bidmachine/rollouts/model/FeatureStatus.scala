/*
 * Defines a two-value feature status, On and Off, as an enumeratum enumeration.
 */
package io.bidmachine.rollouts.model

import enumeratum.EnumEntry
import enumeratum.Enum

sealed abstract class FeatureStatus extends EnumEntry

object FeatureStatus extends Enum[FeatureStatus] {
  /**
   * findValues collects the case objects in declaration order, so this is On, then Off.
   */
  override val values: IndexedSeq[FeatureStatus] = findValues

  case object On  extends FeatureStatus
  case object Off extends FeatureStatus
}
