/*
 * Checks the targeting pipeline against one fixed attribute table: parsing with validation,
 * printing and reparsing, per-level validation, matching through the unfolded rule tree, pattern
 * extraction, and Hash bit placement across its two 64-bit halves. The priorities in the table fix
 * the tree order, so os is always the root when present.
 */
package io.bidmachine.rollouts.targeting

import io.bidmachine.rollouts.targeting.ast.{ Attr, Op, Rule, Value }
import io.bidmachine.rollouts.targeting.ast.Value._
import io.bidmachine.rollouts.targeting.matching.Hash
import io.bidmachine.rollouts.targeting.validation.{ AttrInfo, AttributeType, validate }
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class TargetingTest {

  /**
   * Only os restricts its values, so any other os string fails validation, while the other
   * attributes accept any value of a fitting type.
   */
  private val infos = Map(
    "os"      -> AttrInfo(AttributeType.String, Set(StringValue("android"), StringValue("ios")), 1),
    "source"  -> AttrInfo(AttributeType.String, Set.empty, 2),
    "sdkver"  -> AttrInfo(AttributeType.Version, Set.empty, 3),
    "age"     -> AttrInfo(AttributeType.Numeric, Set.empty, 4),
    "premium" -> AttrInfo(AttributeType.Bool, Set.empty, 5),
    "tags"    -> AttrInfo(AttributeType.Array, Set.empty, 6)
  )
  private val provider: Attr => Option[AttrInfo] = a => infos.get(a.id)

  private def rule(attr: String, op: Op, value: Value, children: Rule*) = Rule(Attr(attr), op, value, children.toList)
  /**
   * An attribute absent from the pairs yields None, which matching reads as NoneValue.
   */
  private def attrs(values: (String, Value)*): Attributes = a => values.toMap.get(a.id)

  /**
   * The two source rules share a priority and attribute, so they become sibling alternatives under
   * one source node, each carrying its own child.
   */
  private val nested = List(
    rule("os", Op.Eq, StringValue("android")),
    rule("premium", Op.NotEq, NoneValue),
    rule("source", Op.NotIn, ArrayValue(Vector(StringValue("1"), StringValue("2"))), rule("sdkver", Op.GtE, StringValue("2.0.0"))),
    rule("source", Op.In, ArrayValue(Vector(StringValue("1"))), rule("age", Op.Lt, NumericValue(-1.5E10))),
    rule("tags", Op.Contains, NumericValue(2.0))
  )

  @Test def parseValidatesAgainstAttributes(): Unit = {
    assertEquals(Right(Nil), RuleParser.parse(provider)(""))
    assertEquals(Right(List(rule("os", Op.Eq, StringValue("ios")))), RuleParser.parse(provider)("os == \"ios\""))
    assertEquals(Left("Unknown attribute Attr(country)"), RuleParser.parse(provider)("country == \"de\""))
    // Making age a Bool turns Lt into a disallowed operator, so both top-level rules fail and both
    // errors are expected, joined by a semicolon.
    assertEquals(
      Left("Attribute os value \"web\" is not one of [\"android\", \"ios\"];Operator Lt does not accepts values of type NumericValue(1.0) for attribute age of type Bool"),
      RuleParser.parse(provider.andThen(_.map(i => if (i.tpe == AttributeType.Numeric) i.copy(tpe = AttributeType.Bool) else i)))(
        "os == \"web\"\nage < 1"
      )
    )
    val syntax = RuleParser.parse(provider)("os === \"ios\"")
    assertTrue(syntax.left.exists(e => e.startsWith("Expected rules:1:1") && e.endsWith(" at 0")), syntax.toString)
  }

  @Test def printedRulesParseBack(): Unit = {
    // The two source rules print under a single source line, with children indented one step
    // deeper than their operator.
    val text = nested.print()
    assertEquals(
      """os == "android"
        |premium != None
        |source
        |    not in ["1","2"]
        |        sdkver >= "2.0.0"
        |    in ["1"]
        |        age < -1.5E10
        |tags contains 2.0""".stripMargin,
      text
    )
    // The printed text must reparse to the same rules, both without validation and with it.
    assertEquals(Right(nested), RuleParser.parseInput(text))
    assertEquals(Right(nested), RuleParser.parse(provider)(text))
    // keywords are whole words
    assertTrue(RuleParser.parseInput("source instance [\"1\"]").isLeft)
  }

  @Test def validateChecksOperatorsPerType(): Unit = {
    assertTrue(validate(provider)(nested).isValid)
    // The first two rules fail at the top level: Lt is not an equality operator for Bool, and In
    // is not a contains operator for Array. The age rule under os never gets checked.
    val bad = List(
      rule("premium", Op.Lt, BoolValue.True),
      rule("tags", Op.In, ArrayValue(Vector(StringValue("a")))),
      rule("os", Op.Eq, StringValue("android"), rule("age", Op.Contains, NumericValue(1)))
    )
    // errors of one level are gathered; deeper levels are not reached
    assertEquals(2, validate(provider)(bad).fold(_.length, _ => 0))
    // With only the os rule left, the top level passes, and its child's Contains on a Numeric
    // attribute becomes the single error.
    assertEquals(1, validate(provider)(bad.drop(2)).fold(_.length, _ => 0))
  }

  @Test def matcherFollowsTheRuleTree(): Unit = {
    // The tree nests os, premium, source, then the chosen source branch's child, then tags. For
    // example, source "5" fails In ["1"] but passes NotIn ["1","2"], and then sdkver "2.10" must
    // be at least "2.0.0".
    val m = matching.matcher(provider)(nested)
    val android = Seq("os" -> StringValue("android"), "premium" -> BoolValue.True, "tags" -> ArrayValue(Vector(NumericValue(2.0))))
    assertEquals(Right(true), m(attrs(android :+ ("source" -> StringValue("5")) :+ ("sdkver" -> StringValue("2.10")): _*)))
    // a rule that does not hold leaves no branch to follow: a failure, not false
    val noMatch = matching.Matching.FoundNoPredicate
    assertEquals(noMatch, m(attrs(android :+ ("source" -> StringValue("5")) :+ ("sdkver" -> StringValue("1.9")): _*)))
    // Source "1" fails NotIn and takes the In branch, where -2E10 < -1.5E10 holds.
    assertEquals(Right(true), m(attrs(android :+ ("source" -> StringValue("1")) :+ ("age" -> NumericValue(-2E10)): _*)))
    // source 1 needs age, and a missing value cannot be ordered
    assertEquals(noMatch, m(attrs(android :+ ("source" -> StringValue("1")): _*)))
    // The os node has only the android branch, so ios matches nothing and fails at the root.
    assertEquals(noMatch, m(attrs("os" -> StringValue("ios"))))
    // No rules unfold to a single true leaf.
    assertEquals(Right(true), matching.matcher(provider)(Nil)(attrs()))
    // rules on one attribute stay alternatives when a rule on another attribute of the same priority sorts between them
    val samePriority = matching.matcher(a => provider(a).map(_.copy(priority = 1)))(
      List(rule("os", Op.Eq, StringValue("android")), rule("source", Op.Eq, StringValue("x")), rule("os", Op.Eq, StringValue("ios"))))
    assertEquals(Right(true), samePriority(attrs("os" -> StringValue("ios"), "source" -> StringValue("x"))))
  }

  @Test def convexHullListsPatterns(): Unit = {
    // Two In values split into two Eq rules, and each one is paired with the age constraint below
    // it.
    val rules = List(
      rule("os", Op.In, ArrayValue(Vector(StringValue("android"), StringValue("ios")))),
      rule("age", Op.Gt, NumericValue(18))
    )
    assertEquals(
      List(
        List(rule("os", Op.Eq, StringValue("android")), rule("age", Op.Gt, NumericValue(18))),
        List(rule("os", Op.Eq, StringValue("ios")), rule("age", Op.Gt, NumericValue(18)))
      ),
      matching.extractConvexHull(rules, provider)
    )
    assertEquals(List(Nil), matching.extractConvexHull(Nil, provider))
  }

  @Test def hashBitsAcrossBothHalves(): Unit = {
    // Placing 8 bits at offset 60 puts 4 bits in the low half and 4 in the high half.
    val combined = Hash.zero.combine(Hash.fromLong(0xff), 60, 8)
    assertEquals(Hash.fromHighAndLow(0xf, 0xfL << 60), combined)
    // The expected values keep only the lowest 66 and 64 bits.
    assertEquals(Hash.fromHighAndLow(0x3, 0xfL << 60), combined.cut(66))
    assertEquals(Hash.fromHighAndLow(0, 0xfL << 60), combined.cut(64))
    assertEquals(Hash.fromHighAndLow(3, 1), Hash.zero.combine(Hash.fromLong(3), 64, 2) | Hash.setBit(0))
    assertEquals(Hash.fromHighAndLow(0, -1L), Hash.allBitsSet(64))
    assertEquals(Hash.fromHighAndLow(1, -1L), Hash.allBitsSet(65))
    // Bit 67 is set, so a 67-bit mask leaves it out and the match is expected to fail.
    assertTrue(Hash.maybeMatches(combined, Hash.allBitsSet(68)))
    assertFalse(Hash.maybeMatches(combined, Hash.allBitsSet(67)))
    assertTrue(combined.checkBit(67) && !combined.checkBit(68))
    // a hash as wide as a whole half keeps all its bits
    assertEquals(Hash.allBitsSet(128), Hash.zero.combine(Hash.allBitsSet(64), 0, 64).combine(Hash.allBitsSet(64), 64, 64))
  }
}
