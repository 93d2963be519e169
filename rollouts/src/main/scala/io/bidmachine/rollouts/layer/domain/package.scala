/*
 * Wraps layer and variant ids and names in newtypes over refined types, so invalid values can't be
 * built; each `from` returns Left with refined's error message, while the id `unsafeFrom` methods
 * throw instead.
 */
package io.bidmachine.rollouts.layer

import eu.timepit.refined.api.RefType
import eu.timepit.refined.types.numeric.{NonNegInt, PosInt}
import eu.timepit.refined.types.string.NonEmptyString
import io.estatico.newtype.macros.newtype

package object domain {

  @newtype case class LayerId(value: PosInt)
  object LayerId {
    /**
     * Throws for 0 or negative input, so use `from` for unchecked values.
     */
    def unsafeFrom(i: Int): LayerId = LayerId(PosInt.unsafeFrom(i))
    def from(i: Int): Either[String, LayerId] =
      RefType.applyRef[PosInt](i).map(LayerId(_))
  }

  @newtype case class LayerName(value: NonEmptyString)
  object LayerName {
    def from(s: String): Either[String, LayerName] =
      NonEmptyString.from(s).map(LayerName(_))
  }

  /**
   * Unlike layer ids, variant ids may be 0.
   */
  @newtype case class LayerVariantId(value: NonNegInt)
  object LayerVariantId {
    def unsafeFrom(i: Int): LayerVariantId = LayerVariantId(NonNegInt.unsafeFrom(i))
    def from(i: Int): Either[String, LayerVariantId] =
      RefType.applyRef[NonNegInt](i).map(LayerVariantId(_))
  }

  @newtype case class LayerVariantName(value: NonEmptyString)
  object LayerVariantName {
    /**
     * Only the empty string is rejected; whitespace passes.
     */
    def from(s: String): Either[String, LayerVariantName] =
      NonEmptyString.from(s).map(LayerVariantName(_))
  }
}
