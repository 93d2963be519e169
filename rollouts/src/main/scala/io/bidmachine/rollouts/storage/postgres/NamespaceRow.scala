/*
 * Row form of a namespace; the sid, defaulting to UnassignedSid, stays in storage.
 */
package io.bidmachine.rollouts.storage.postgres

import io.bidmachine.rollouts.model.{Namespace, NamespaceId, NamespaceName}
import io.bidmachine.rollouts.storage.postgres.NamespaceRow.Sid
import io.bidmachine.rollouts.storage.postgres.QuillContext._

case class NamespaceRow(
  id:   NamespaceId,
  name: NamespaceName,
  sid:  Sid           = Sid()
) {

  /**
   * Builds the domain Namespace from id and name only, so sid is dropped.
   */
  def toDomain: Namespace = Namespace(
    id   = id,
    name = name
  )
}
object NamespaceRow {
  final case class Sid(sid: Int = UnassignedSid) extends AnyVal
}
