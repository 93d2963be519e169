/*
 * Labels a layer variant and packs both ids into one integer combo id.
 */
package io.bidmachine.rollouts.sdk.models

case class VariantLabel(layerId: LayerId, variantId: LayerVariantId) {
  /**
   * For example, layer 3 with variant 7 gives 307; ids are distinct only while variant ids stay
   * within 0 to 99.
   */
  def comboId: Int = layerId.value * 100 + variantId.value
}

object VariantLabel {
  /**
   * The holdout label uses layer 0 and variant 0, so its combo id is 0.
   */
  val Holdout: VariantLabel = VariantLabel(LayerId(0), LayerVariantId(0))
}
