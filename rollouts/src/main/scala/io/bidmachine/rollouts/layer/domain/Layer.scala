/*
 * Models a targeted layer whose ordered variants split into one control and its contenders, and
 * bumps its version by copying.
 */
package io.bidmachine.rollouts.layer.domain

import io.bidmachine.rollouts.model.{EnvironmentId, NamespaceId, Version}
import io.bidmachine.rollouts.targeting.ast.Rule

final case class Layer(namespaceId: NamespaceId,
                       environmentId: EnvironmentId,
                       layerId: LayerId,
                       name: LayerName,
                       targeting: List[Rule],
                       variants: List[LayerVariant],
                       lastVariantId: Int,
                       version: Version,
                       status: LayerStatus) {
  // The first variant is the control, the remaining ones compete with it
  val control = variants.head
  /**
   * Variants A, B, C give contenders B, C; an empty variant list makes head throw on construction.
   */
  val contenders = variants.tail.toVector

  /**
   * Every other field stays unchanged.
   */
  def incrementVersion: Layer = copy(version = version.increment)
}
