/*
 * Unfolds a list of targeting rules into a decision tree where each node branches on one
 * attribute. The tree is then either walked against a sample of attributes to decide a match, or
 * flattened into the rule paths that reach a true leaf. Both matcher and extractConvexHull pass
 * the coalgebra from build to a droste anamorphism. Nested rule children become deeper tree
 * levels. eval follows, at each node, the first predicate that accepts the sample's value, and
 * fails when none does.
 */
package io.bidmachine.rollouts.targeting

import cats.data.NonEmptyList
import higherkindness.droste.{Coalgebra, scheme}
import higherkindness.droste.syntax.unfix._
import io.bidmachine.rollouts.targeting.matching.TreeF.{Leaf, Node}
import io.bidmachine.rollouts.targeting.ast.{Attr, Op, Rule, Value}
import io.bidmachine.rollouts.targeting.validation.AttrInfoProvider

import scala.annotation.tailrec

package object matching {

  type MatchingFailure = String
  type Matching        = Either[MatchingFailure, Boolean]
  type Matcher         = Attributes => Matching
  type Tree            = higherkindness.droste.data.Fix[TreeF]

  def constraintsFromPredicate(pred: Predicate, attr: Attr): List[Rule] = pred match {
    case Predicate.RulePred(op, value) =>
      op match {
        case Op.Eq => List(Rule(attr, Op.Eq, value, Nil))
        case Op.In =>
          value match {
            // An In with three values, say [a, b, c], stays one In rule, whereas [a, b] becomes
            // two alternative Eq rules.
            case Value.ArrayValue(values) =>
              if (values.size <= 2) values.toList.map(v => Rule(attr, Op.Eq, v, Nil)) // one or two values are split into separate Eq rules
              else List(Rule(attr, Op.In, Value.ArrayValue(values), Nil))
            case _                        => List(Rule(attr, op, value, Nil))
          }
        case _             => List(Rule(attr, op, value, Nil))
      }
    case _                             => Nil // Other predicates produce no constraints
  }

  def extractConvexHull(rules: List[Rule], attrInfoProvider: AttrInfoProvider): List[List[Rule]] = {
    val tree: Tree = scheme.ana[TreeF, List[Rule], Tree](build(attrInfoProvider)).apply(rules)
    extractPatterns(tree)
  }

  /**
   * Patterns multiply along a path: an edge giving two constraints above a subtree with three
   * patterns yields six. A false leaf yields no pattern, so its path is pruned.
   */
  def extractPatterns(tree: Tree): List[List[Rule]] =
    tree.unfix match {
      case Leaf(result)             =>
        if (result) List(Nil) // Terminal node, no additional constraints
        else List()
      case Node(attr, children)     =>
        children
          .toList
          .flatMap { case (pred, subTree) =>
            val constraintsList = constraintsFromPredicate(pred, attr)
            val subPatterns     = extractPatterns(subTree)
            // A predicate producing no constraints passes its subtree's patterns through unchanged
            // instead of dropping them.
            if (constraintsList.isEmpty) subPatterns
            else constraintsList.flatMap { constraint =>
              subPatterns.map { subPattern =>
                constraint :: subPattern
              }
            }
          }
    }

  @tailrec
  private def eval(tree: Tree, sample: Attributes): Matching = tree.unfix match {
    case Leaf(p)                    => Matching.success(p)
    case Node(attr, children) =>
      // An attribute absent from the sample is tested as NoneValue, so predicates still run on
      // missing data.
      val value = sample(attr).getOrElse(Value.NoneValue)
      findFirstMatch(children.toList, value) match {
        case None      => Matching.FoundNoPredicate
        case Some(sub) => eval(sub, sample)
      }
  }

  private def findFirstMatch(children: List[(Predicate, Tree)], value: Value): Option[Tree] =
    children
      .collectFirst {
        // A predicate returning Left counts as not matching, and child order decides which
        // accepting branch wins.
        case (pred, sub) if pred(value).toOption.getOrElse(false) => sub
      }

  def matcher(attrInfoProvider: AttrInfoProvider)(rules: List[Rule]): Matcher = {
    // The tree is built once here and reused for every sample passed to the returned function.
    val tree = scheme.ana[TreeF, List[Rule], Tree](build(attrInfoProvider)).apply(rules)
    (attributes: Attributes) => eval(tree, attributes)
  }

  /**
   * Build tree from the top-level predicate
   */
  def build(attrInfoProvider: AttrInfoProvider): Coalgebra[TreeF, List[Rule]] = {
    def mkPred(rule: Rule): (Predicate, List[Rule]) =
      Predicate.fromRule(rule)(attrInfoProvider) -> rule.children

    Coalgebra[TreeF, List[Rule]] {
      case Nil          => Leaf(true)
      // A lone rule makes a one-branch node; its children unfold next, and an empty child list
      // ends in Leaf(true).
      case head :: Nil  => Node(head.attr, NonEmptyList.one(mkPred(head)))
      case allRules =>
        // Order rules by ascending priority, so the smallest priority value ends up in the root
        val sorted     = allRules.sortBy(rule => attrInfoProvider(rule.attr).map(_.priority).getOrElse(0))
        // An attribute with no info sorts at priority 0, and sortBy is stable, so equal priorities
        // keep input order.
        val attr       = sorted.head.attr
        // Every rule on the root attribute forms the root, even one that sorts after a rule on
        // another attribute of the same priority; the other rules land in inner.
        val (root, inner) = sorted.partition(_.attr == attr)
        // Every root rule receives all inner rules through append, so the same inner rules are
        // unfolded again below each branch.
        val predicates = root.map(_ append inner).map(mkPred)
        // root always contains sorted.head, so fromListUnsafe never sees an empty list here.
        Node(attr, NonEmptyList.fromListUnsafe(predicates))
    }
  }

  object Matching {
    def failure(reason: String): Matching = Left(reason)
    /**
     * Returns the shared RTrue or RFalse value rather than building a new Right on each call.
     */
    def success(b: Boolean): Matching     = if (b) RTrue else RFalse

    val FoundNoPredicate: Matching = failure("No matching predicate found")
    val RFalse: Matching           = Right(false)
    val RTrue: Matching            = Right(true)
  }

}
