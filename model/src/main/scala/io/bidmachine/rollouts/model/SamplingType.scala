package io.bidmachine.rollouts.model

import enumeratum.{Enum, EnumEntry}

sealed abstract class SamplingType extends EnumEntry

object SamplingType extends Enum[SamplingType] {
  override val values: IndexedSeq[SamplingType] = findValues

  /**
   * Hashes the attribute value alone, so a user samples alike in every feature.
   */
  case object Attribute            extends SamplingType
  case object AttributePlusFeature extends SamplingType
}

final case class SamplingSettings(`type`: SamplingType, samplingAttr: AttributeId)
