package io.bidmachine.rollouts.layer.domain

// Pairs a layer with one of its variants
case class LayerVariantLabel(
  layerId:   LayerId,
  variantId: LayerVariantId,
) {

  // Combined id: layer id times 100 plus variant id
  def comboId: Int = layerId.value.value * 100 + variantId.value.value
}
