/*
 * Converts environments between the domain model and a namespace-scoped row, in both directions.
 */
package io.bidmachine.rollouts.storage.postgres

import io.bidmachine.rollouts.model._

case class EnvironmentRow(id: EnvironmentId,
                          name: EnvironmentName,
                          color: Option[String],
                          namespaceSid: NamespaceRow.Sid,
                          sid: Int = UnassignedSid) {

  /**
   * Drops namespaceSid and sid, keeping only id, name and color.
   */
  def toDomain: Environment =
    Environment(id, name, color)
}

object EnvironmentRow {

  /**
   * Leaves sid at its UnassignedSid default; the caller supplies the namespace.
   */
  def fromDomain(d: Environment, namespaceSid: NamespaceRow.Sid): EnvironmentRow =
    EnvironmentRow(d.id, d.name, d.color, namespaceSid)
}
