/*
 * Builds a read-only view of one namespace by querying each domain service for the same namespace
 * id in turn and combining the results into a NamespaceView.
 */
package io.bidmachine.rollouts

import io.bidmachine.rollouts.model.NamespaceId
import io.bidmachine.rollouts.model.NamespaceView
import zio.URIO
import io.bidmachine.rollouts.attribute.AttributeService
import io.bidmachine.rollouts.audience.AudienceService
import io.bidmachine.rollouts.environment.EnvironmentService
import io.bidmachine.rollouts.feature.FeatureService
import io.bidmachine.rollouts.namespace.NamespaceService

object RolloutsService {

  def getNamespaceView(namespaceId: NamespaceId): URIO[DomainServices, Option[NamespaceView]] =
    // Every lookup runs even when the namespace is absent. A missing namespace gives None, not a
    // failure, and the URIO type means the effect cannot fail.
    for {
      namespace    <- NamespaceService.findById(namespaceId)
      attributes   <- AttributeService.findAll(namespaceId)
      _            <- AudienceService.findBy(namespaceId)
      environments <- EnvironmentService.findBy(namespaceId)
      features     <- FeatureService.findBy(namespaceId)
    } yield namespace.map(
      n => NamespaceView(n.id, n.name, attributes, environments, features)
    )

}
