/*
 * Links one attribute to one scope, keeping both sids, both ids and the namespace sid.
 */
package io.bidmachine.rollouts.storage.postgres

import io.bidmachine.rollouts.model._

final case class AttributeScopeRow(
    attributeSid: Int,
    attributeId: AttributeId,
    scopeSid: ScopeRow.Sid,
    scopeId: ScopeId,
    namespaceSid: NamespaceRow.Sid
)
