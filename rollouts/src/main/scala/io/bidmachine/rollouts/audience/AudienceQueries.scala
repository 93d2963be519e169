/*
 * Exposes audience lookups as ZQuery values that return audiences with their rules printed as
 * text. Namespace lookups go through a batched data source, while single-audience lookups call the
 * service directly.
 */
package io.bidmachine.rollouts.audience

import io.bidmachine.rollouts.model.{AudienceId, NamespaceId}
import io.bidmachine.rollouts.targeting.RuleListSyntax
import zio._
import zio.query._

object AudienceQueries {

  private case class GetNamespaceAudiences(namespaceId: NamespaceId) extends Request[Nothing, List[AudienceRaw]]
  private case class GetAudience(namespaceId: NamespaceId, audienceId: AudienceId) extends Request[Nothing, AudienceRaw]

  private val AudienceDataSource: DataSource[AudienceService.AudienceService, GetNamespaceAudiences] =
    // Each request in a batch becomes its own findBy call, folded one after another, and is always
    // completed with Right.
    DataSource.Batched.make("NamespaceAudiences") { requests: Chunk[GetNamespaceAudiences] =>
      ZIO.foldLeft(requests)(CompletedRequestMap.empty) { case (map, request) =>
        AudienceService.findBy(request.namespaceId)
          .map(_.map(a => AudienceRaw(a.id, a.rules.print())))
          .map(r => map.insert(request)(Right(r)))
      }
    }

  def getAudiencesByNamespaceIdQuery(namespaceId: NamespaceId): URQuery[AudienceService.AudienceService, List[AudienceRaw]] =
    ZQuery.fromRequest(GetNamespaceAudiences(namespaceId))(AudienceDataSource)

  def getAudienceQuery(namespaceId: NamespaceId, audienceId: AudienceId): URQuery[AudienceService.AudienceService, Option[AudienceRaw]] =
    // Bypasses the data source, so these lookups are never batched.
    ZQuery.fromEffect(AudienceService.findBy(namespaceId, audienceId).map(_.map(a => AudienceRaw(a.id, a.rules.print()))))
}
