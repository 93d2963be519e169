/*
 * Defines the two layer states as an enumeratum enum.
 */
package io.bidmachine.rollouts.layer.domain

import enumeratum.{Enum, EnumEntry}

sealed abstract class LayerStatus extends EnumEntry

object LayerStatus extends Enum[LayerStatus] {
  case object Inactive extends LayerStatus
  case object Active   extends LayerStatus

  /**
   * findValues gathers the case objects in declaration order.
   */
  val values = findValues
}
