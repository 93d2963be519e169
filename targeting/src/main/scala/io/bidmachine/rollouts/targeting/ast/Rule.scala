/*
 * Immutable targeting rule tree whose append returns a copy with extra children.
 */
package io.bidmachine.rollouts.targeting.ast

case class Rule(attr: Attr, op: Op, value: Value, children: List[Rule]) {
  def append(rules: List[Rule]): Rule = {
    // Existing children stay first, then the given rules in order.
    copy(children = children ++ rules)
  }
}
