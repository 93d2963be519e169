/*
 * Parses an indentation-based targeting language into a list of `Rule` values with fastparse. A
 * rule is an attribute, an operator and a value, optionally followed by a deeper-indented block of
 * child rules that is parsed recursively. An attribute may also stand alone, with several
 * operator/value pairs indented beneath it, and each pair becomes its own `Rule` for that
 * attribute. Scalar operators take single values, while in, not in, contains and not contains take
 * bracketed arrays.
 */
package io.bidmachine.rollouts.targeting.parser

import fastparse._
import fastparse.SingleLineWhitespace._
import io.bidmachine.rollouts.targeting.ast._
import io.bidmachine.rollouts.targeting.ast.Value._

object expr {
  import lex._

  /**
   * Top-level rules start at indentation 0, and the whole input must be consumed, apart from
   * optional trailing newlines.
   */
  def rules[X: P]: P[List[Rule]] = P(rulesParser(0) ~ newlines.? ~ End)

  def enumArray[X: P]: P[ArrayValue] =
    P("[" ~/ enum.rep(1, ",") ~ "]").map(s => ArrayValue(s.toVector))

  private def rulesParser[X: P](startIndent: Int): P[List[Rule]] =
    // Siblings are separated by a newline plus exactly `startIndent` spaces, and `repX` keeps
    // whitespace skipping from hiding that indentation. A multipart rule yields several rules, so
    // the per-rule lists are flattened.
    P(rule(startIndent).repX(1, indent(startIndent)).map(_.toList.flatten))

  private def newlines[X: P]: P[Unit] = P(CharsWhileIn("\n"))

  private def ws[X: P]: P[Unit] = P(CharIn(" "))

  private def indent[X: P](i: Int): P[Unit] =
    P(newlines ~~ ws.repX(exactly = i))

  // Reads at least current + 1 spaces and yields the new indentation width
  private def nextOffset[X: P](current: Int): P[Int] =
    ws.repX(current + 1).!.map(_.length)

  // Parses a block indented deeper than currentOffset, handing the new width to f
  private def indented[X: P, T](f: Int => P[T], currentOffset: Int): P[T] =
    // The cut commits to the nested block, so a failure inside it is reported rather than
    // backtracked over.
    newlines ~~ nextOffset(currentOffset).flatMapX(f)./

  private def lit[X: P, T](s: => P[Unit], rhs: T): P[T] = P(s.!.map(_ => rhs))

  private def op[X: P, O <: Op](op: O): P[O] =
    lit(op.value, op)

  private def lt[X: P]: P[Op.Lt.type] = op(Op.Lt)
  private def gt[X: P]: P[Op.Gt.type] = op(Op.Gt)
  private def eq[X: P]: P[Op.Eq.type] = op(Op.Eq)
  private def gte[X: P]: P[Op.GtE.type] = op(Op.GtE)
  private def lte[X: P]: P[Op.LtE.type] = op(Op.LtE)
  private def notEq[X: P]: P[Op.NotEq.type] = op(Op.NotEq)
  private def in[X: P]: P[Op.In.type] = lit(kw("in"), Op.In)
  private def notIn[X: P]: P[Op.NotIn.type] = lit(kw("not") ~ kw("in"), Op.NotIn)
  private def contains[X: P]: P[Op.Contains.type] = lit(kw("contains"), Op.Contains)
  private def notContains[X: P]: P[Op.NotContains.type] =
    lit(kw("not") ~ kw("contains"), Op.NotContains)

  private def primitiveOp[X: P]: P[Op] =
    P(eq | notEq | lte | gte | gt | lt | contains | notContains)

  private def arrayOp[X: P]: P[Op] = P(in | notIn | contains | notContains)

  private def primitive[X: P]: P[Value] = P(none | string | boolean | numeric)
  private def enum[X: P]: P[Value] = P(string | numeric)

  private def array[X: P]: P[Value] =
    P("[" ~/ primitive.rep(1, ",") ~ "]").map(s => ArrayValue(s.toVector))

  private def primitiveRhs[X: P]: P[(Op, Value)] = P(primitiveOp ~ primitive)
  private def arrayRhs[X: P]: P[(Op, Value)] = P(arrayOp ~ array)

  private def primitiveRule[X: P]: P[(Attr, Op, Value)] = P(attr ~ primitiveOp ~ primitive)
  private def arrayRule[X: P]: P[(Attr, Op, Value)] = P(attr ~ arrayOp ~ array)

  private def standaloneRule[X: P](startIndent: Int): P[List[Rule]] =
    // The cut after attribute, operator and value means a bad child block fails this rule instead
    // of falling back to `multipartRule`.
    P(
      (primitiveRule | arrayRule)
        .~/(children(startIndent))
        .map(Rule.tupled)
        .map(List(_))
    )

  private def ruleRhs[X: P](attr: Attr, currentOffset: Int): P[Rule] =
    P(
      (primitiveRhs | arrayRhs)
        .~/(children(currentOffset))
        .map { case (op, v, c) => Rule(attr, op, v, c) }
    )

  private def children[X: P](currentOffset: Int): P[List[Rule]] =
    // A missing block yields an empty list. For example, `a = 1` followed by a line `  b = 2`
    // reads two spaces, so `b` is parsed at indent 2.
    P(indented(rulesParser(_), currentOffset).?.map(_.toList.flatten))

  private def rulesRhs[X: P](
      attr: Attr,
      startIndent: Int
  ): P[List[Rule]] =
    P(
      indented(
        i => ruleRhs(attr, i).repX(1, indent(i)).map(_.toList),
        startIndent
      )
    )

  private def multipartRule[X: P](startIndent: Int): P[List[Rule]] =
    // For example, an attribute line followed by two indented operator/value lines yields two
    // `Rule`s that share that attribute.
    P(attr.flatMapX(rulesRhs(_, startIndent)))

  private def rule[X: P](startIndent: Int): P[List[Rule]] =
    P(standaloneRule(startIndent) | multipartRule(startIndent))

}
