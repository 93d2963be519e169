package io.bidmachine.rollouts.sdk.models

import io.bidmachine.rollouts.sdk.bloom.FieldHasher.VariantsHasher
import io.bidmachine.rollouts.sdk.bloom.HashBuilder
import io.bidmachine.rollouts.targeting.ast.Value.ArrayValue
import io.bidmachine.rollouts.targeting.ast._
import io.bidmachine.rollouts.targeting.matching.matcher
import io.bidmachine.rollouts.targeting.validation.AttrInfoProvider

import java.util.concurrent.atomic.AtomicInteger

case class RulesOptimizer(
    hashBuilder: HashBuilder,
    attrInfo: AttrInfoProvider
) {

  def apply(rules: List[Rule]): OneRuleMatcher = {

    // The hash receives the full rule list, including rules that the filter below drops from
    // matching.
    val hash = hashBuilder.buildHash(rules)

    val filteredRules = rules.filterNot(shouldBeSkipped)

    val overwrittenRule = filteredRules
      .groupBy(_.attr)
      .map { case (attr, rules) =>
        // Each step keeps only the newest rule and nests the chain so far under it. A, B, C on
        // one attr become C(children = B(children = A(children = Nil))), and any existing children are overwritten.
        attr -> rules.foldLeft(List.empty[Rule]) { case (chain, rule) =>
          rule.copy(children = chain) :: Nil
        }
      }
      .values
      .flatten
      .toList

    val oneRuleMatcher = matcher(attrInfo)(overwrittenRule)
    OneRuleMatcher(oneRuleMatcher, hash)
  }

  private def shouldBeSkipped(rule: Rule): Boolean = {
    val skip = (hashBuilder.fieldsMap.get(rule.attr), rule.op, rule.value) match {
      // Rules on attrs without a hasher and rules with NoneValue are never skipped.
      case (None, _, _)                                  => false
      case (_, _, Value.NoneValue)                       => false
      // On a VariantsHasher field, In with zero or one element and any Eq are skipped.
      case (Some(_: VariantsHasher), Op.In, array: ArrayValue) =>
        array.value.size <= 1
      case (Some(_: VariantsHasher), Op.Eq, _) => true
      case _                                             => false
    }

    // counts the rules that were skipped
    if (skip) RulesOptimizer.counter.incrementAndGet()

    skip
  }

}

object RulesOptimizer {
  val counter = new AtomicInteger(0)

}
