/*
 * Single-field case classes that wrap a namespace id or a whole namespace as arguments.
 */
package io.bidmachine.rollouts.namespace

import io.bidmachine.rollouts.model.{Namespace, NamespaceId}

object NamespaceApiArgs {

  case class NamespaceIdArg(id: NamespaceId)
  case class CreateNamespaceArg(namespace: Namespace)

}
