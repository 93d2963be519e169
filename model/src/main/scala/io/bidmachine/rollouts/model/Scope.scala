/*
 * Immutable record pairing a scope identifier with its scope name.
 */
package io.bidmachine.rollouts.model

import cats.syntax.all._

final case class Scope(id: ScopeId, name: ScopeName)
