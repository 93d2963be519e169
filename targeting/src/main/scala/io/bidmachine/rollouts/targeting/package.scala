/*
 * Implicit syntax that prints rule trees as indented text. Each rule prints its attribute,
 * operator and value, and its children go beneath it four spaces deeper. Runs of adjacent rules on
 * the same attribute share one attribute header line.
 */
package io.bidmachine.rollouts

import io.bidmachine.rollouts.targeting.ast.{Rule, Value}

package object targeting {

  private val space   = " "
  private val space4  = space * 4
  private val empty   = ""
  private val newline = "\n"

  implicit class ValueSyntax(value: Value) {
    def print: String = value match {
      case Value.BoolValue(bool) => bool.toString
      case Value.NumericValue(num) => num.toString
      case Value.NoneValue => "None"
      case Value.StringValue(str) => s""""$str""""
      case Value.ArrayValue(vec) => vec.map(_.print).mkString("[", ",", "]")
    }
  }

  implicit class RuleSyntax(rule: Rule) {

    def print(offset: String): String = s"$offset${rule.attr.id}$space${printRhs(offset)}"

    def printCompact(offset: String): String = s"$offset${printRhs(offset)}"

    private def printRhs(offset: String) =
      // A newline is added only when there are children, so a leaf rule ends without one.
      s"${rule.op.value}$space${rule.value.print}${if (rule.children.isEmpty) empty else newline}${rule.children.print(offset + space4)}"

  }

  final implicit class RuleListSyntax(private val rules: List[Rule]) extends AnyVal {
    def print(offset: String = empty): String = {
      // consecutive rules on the same attribute are grouped under one header line
      rules.foldLeft(List.empty[List[Rule]]) {
        case (Nil, rule) => List(List(rule))
        // The latest group sits at the head, so only adjacent rules merge: attributes a, a, b, a
        // end up as groups [a,a], [b], [a] after the reverse.
        case (head :: tail, rule) if head.headOption.exists(rule.attr == _.attr) => (head :+ rule) :: tail
        case (acc, rule) =>  List(rule) :: acc
      }.reverse.map {
        case Nil => empty
        // A lone rule keeps its attribute on the same line as its operator.
        case rule :: Nil => rule.print(offset)
        case group @ (rule :: _) => s"$offset${rule.attr.id}$newline${group.map(_.printCompact(offset + space4)).mkString(newline)}"
      }.mkString(newline)
    }
  }
}
