package io.bidmachine.rollouts.storage.postgres

import io.bidmachine.rollouts.model._

/**
 * Tags have no sid of their own; namespaceSid ties each tag to its namespace.
 */
case class TagRow(name: TagName,
                  namespaceSid: NamespaceRow.Sid) {
  def toDomain: Tag = Tag(name)
}

object TagRow {

  def from(tag: Tag, namespaceSid: NamespaceRow.Sid): TagRow =
    TagRow(
      name = tag.name,
      namespaceSid = namespaceSid
    )
}
