/*
 * Immutable value bundling a namespace's id and name with its attribute, environment and feature
 * lists.
 */
package io.bidmachine.rollouts.model

case class NamespaceView(
  namespaceId:   NamespaceId,
  namespaceName: NamespaceName,
  attributes:    List[Attribute],
  environments:  List[Environment],
  features:      List[Feature]
)
