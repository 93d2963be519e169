/*
 * Turns targeting rules into matchers: build derives attribute info and a hash builder once, then
 * returns a builder function that maps each rule list to matchers, alongside that same hash
 * builder.
 */
package io.bidmachine.rollouts.sdk.models

import com.typesafe.scalalogging.StrictLogging
import io.bidmachine.rollouts.model.Attribute
import io.bidmachine.rollouts.model.attrInfoProvider
import io.bidmachine.rollouts.sdk.IndexAttr
import io.bidmachine.rollouts.sdk.bloom.HashBuilder
import io.bidmachine.rollouts.targeting.ast.Rule
import io.bidmachine.rollouts.targeting.matching.extractConvexHull

object RuleMatcher extends StrictLogging {
  type Builder = List[Rule] => Seq[OneRuleMatcher]

  val AlwaysTrueBuilder: Builder = _ => List(OneRuleMatcher.AlwaysTrue)

  def build(attributes: Seq[Attribute], indexedAttributes: Seq[IndexAttr]): (Builder, HashBuilder) = {
    val attrInfo    = attrInfoProvider(attributes)
    val hashBuilder = HashBuilder.from(attributes, indexedAttributes)

    def indexedMatcherFrom(rules: List[Rule]): Seq[OneRuleMatcher] =
      // An empty rule list yields a single always-true matcher.
      if (rules.isEmpty) List(OneRuleMatcher.AlwaysTrue)
      else {
        val optimizer  = new RulesOptimizer(hashBuilder, attrInfo)
        val convexHull = extractConvexHull(rules, attrInfo)

        // Each convex-hull element becomes one matcher through the optimizer created for this rule
        // list.
        convexHull.map(optimizer(_))
      }

    (indexedMatcherFrom, hashBuilder)
  }
}
