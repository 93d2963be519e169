package io.bidmachine.rollouts.targeting.matching

import cats.Functor
import cats.data.NonEmptyList
import io.bidmachine.rollouts.targeting.ast.Attr

/**
 * One level of the decision tree that matching unfolds from rules: a leaf holds the result, and a
 * node branches on one attribute, trying its predicates in order.
 */
sealed trait TreeF[A]

object TreeF {
  final case class Leaf[A](result: Boolean)                                   extends TreeF[A]
  final case class Node[A](attr: Attr, children: NonEmptyList[(Predicate, A)]) extends TreeF[A]

  implicit val functor: Functor[TreeF] = new Functor[TreeF] {
    override def map[A, B](fa: TreeF[A])(f: A => B): TreeF[B] = fa match {
      case Leaf(result)         => Leaf(result)
      case Node(attr, children) => Node(attr, children.map { case (pred, a) => pred -> f(a) })
    }
  }
}
