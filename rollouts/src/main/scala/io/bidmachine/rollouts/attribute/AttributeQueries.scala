/*
 * Exposes the attribute lookup as a ZQuery, so query-based callers reach the service's findAll for
 * one namespace.
 */
package io.bidmachine.rollouts.attribute

import io.bidmachine.rollouts.attribute.AttributeService.AttributeService
import io.bidmachine.rollouts.model.{Attribute, NamespaceId}
import zio.query.ZQuery

object AttributeQueries {

  def attributes(namespaceId: NamespaceId): ZQuery[AttributeService, Throwable, List[Attribute]] =
    ZQuery.fromEffect(AttributeService.findAll(namespaceId))
}
