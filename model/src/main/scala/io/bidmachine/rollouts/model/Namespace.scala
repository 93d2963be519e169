/*
 * Pairs a namespace identifier with its name as a plain record.
 */
package io.bidmachine.rollouts.model

import cats.syntax.all._

case class Namespace(id: NamespaceId, name: NamespaceName)
