package io.bidmachine.rollouts.storage.postgres

import io.bidmachine.rollouts.model._
import io.bidmachine.rollouts.storage.postgres
case class ScopeRow(id: ScopeId,
                    name: ScopeName,
                    namespaceSid: NamespaceRow.Sid,
                    sid: ScopeRow.Sid = ScopeRow.Sid()) {

  def toDomain: Scope = Scope(id, name)
}

object ScopeRow {
  /**
   * Wrapping the Int in a value class keeps scope sids apart from namespace sids.
   */
  final case class Sid(sid: Int = postgres.UnassignedSid) extends AnyVal

  def from(scope: Scope, namespaceSid: NamespaceRow.Sid): ScopeRow =
    ScopeRow(
      id = scope.id,
      name = scope.name,
      namespaceSid = namespaceSid
    )
}
