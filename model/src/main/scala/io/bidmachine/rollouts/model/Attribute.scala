/*
 * Models a targeting attribute with its value type, an optional set of allowed values and the
 * scopes it may be used in.
 */
package io.bidmachine.rollouts.model

import cats.syntax.all._
import io.bidmachine.rollouts.targeting.ast.{Attr, Value}
import io.bidmachine.rollouts.targeting.validation.AttributeType

case class Attribute(id: AttributeId,
                     tpe: AttributeType,
                     allowedValues: Option[Set[Value]] = None,
                     allowedScopes: Set[ScopeId]) {
  /**
   * Builds the targeting AST attribute reference from the raw id value.
   */
  def attr: Attr = Attr(id.value)
}
