/*
 * Stored form of an attribute inside a namespace; it becomes a domain Attribute only when its
 * allowed scopes are supplied separately.
 */
package io.bidmachine.rollouts.storage.postgres

import io.bidmachine.rollouts.model._
import io.bidmachine.rollouts.targeting.ast._
import io.bidmachine.rollouts.targeting.validation.AttributeType

case class AttributeRow(id: AttributeId,
                        `type`: AttributeType,
                        allowedValues: Option[Seq[Value]],
                        namespaceSid: NamespaceRow.Sid,
                        sid: Int = UnassignedSid) {

  /**
   * Allowed values become a Set, so duplicates in the Seq are dropped.
   */
  def toDomain(allowedScopes: Set[ScopeId]): Attribute =
    Attribute(id, `type`, allowedValues.map(_.toSet), allowedScopes)
}
