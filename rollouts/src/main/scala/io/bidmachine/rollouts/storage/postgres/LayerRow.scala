package io.bidmachine.rollouts.storage.postgres

import io.bidmachine.rollouts.layer.domain._
import io.bidmachine.rollouts.model.{EnvironmentId, NamespaceId, Version}
import io.bidmachine.rollouts.targeting.ast.Rule

final case class LayerRow(sid: LayerRow.Sid,
                          environmentSid: Int,
                          name: LayerName,
                          targeting: List[Rule],
                          variants: List[LayerVariant],
                          lastVariantId: Int,
                          version: Version,
                          status: LayerStatus) {
  /**
   * Returns Left when LayerId.from rejects the stored sid. The row holds only environmentSid, so
   * the caller supplies both ids.
   */
  def toDomain(environmentId: EnvironmentId, namespaceId: NamespaceId): Either[String, Layer] =
    // Every other field passes through unchanged, so the only possible failure is the sid check.
    LayerId.from(sid.sid).map(Layer(namespaceId, environmentId, _, name, targeting, variants, lastVariantId, version, status))
}

object LayerRow {
  /**
   * Wrapping the layer's key keeps it apart from the plain Int environmentSid.
   */
  final case class Sid(sid: Int) extends AnyVal

  def from(layer: Layer, environmentSid: Int): LayerRow =
    LayerRow(
      sid = Sid(layer.layerId.value.value),
      environmentSid = environmentSid,
      name = layer.name,
      targeting = layer.targeting,
      variants = layer.variants,
      lastVariantId = layer.lastVariantId,
      version = layer.version,
      status = layer.status
    )
}
