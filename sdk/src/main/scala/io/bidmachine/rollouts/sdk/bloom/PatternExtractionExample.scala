/*
 * Decodes a fixed JSON list of targeting rules with the circe codecs from RolloutsCodecs and
 * prints it back as expression text. It then reparses that text with the fastparse grammar and
 * unfolds the parsed rules into a matching tree using a droste anamorphism. The patterns extracted
 * from the tree are printed one per line as AND-joined conditions. A stub attribute provider
 * supplies attribute types while the tree is built.
 */
package io.bidmachine.rollouts.sdk.bloom

import fastparse.*
import higherkindness.droste.*
import io.bidmachine.rollouts.model.json.RolloutsCodecs
import io.bidmachine.rollouts.targeting.*
import io.bidmachine.rollouts.targeting.matching.{Predicate, TreeF}
import io.bidmachine.rollouts.targeting.parser.expr
import io.bidmachine.rollouts.targeting.validation.*
import io.bidmachine.rollouts.targeting.validation.AttributeType.*
import io.circe.parser.decode

object PatternExtractionExample extends RolloutsCodecs {

  /**
   * Knows only version, country, ad_type, ad_size and os, and returns None for any other
   * attribute; of the attributes in the sample JSON, only os gets info here.
   */
  object DummyAttrInfoProvider extends AttrInfoProvider {
    override def apply(attr: ast.Attr): Option[AttrInfo] = attr match {
      case ast.Attr("version") => Some(AttrInfo(Numeric, Set.empty, 1))
      case ast.Attr("country") => Some(AttrInfo(String, Set.empty, 2))
      case ast.Attr("ad_type") => Some(AttrInfo(String, Set.empty, 3))
      case ast.Attr("ad_size") => Some(AttrInfo(String, Set.empty, 4))
      case ast.Attr("os")      => Some(AttrInfo(String, Set.empty, 5))
      case _                   => None
    }
  }

  def main(args: Array[String]): Unit = {
    val targetingJson =
      """
[
  {
    "attr" : "mediation_id",
    "op" : "==",
    "value" : null,
    "children" : [
    ]
  },
  {
    "attr" : "integration_type",
    "op" : "==",
    "value" : "rtb3",
    "children" : [
    ]
  },
  {
    "attr" : "ifa",
    "op" : "not in",
    "value" : [
      "00000000-0000-4000-8000-000000000001"
    ],
    "children" : [
    ]
  },
  {
    "attr" : "os",
    "op" : "==",
    "value" : "android",
    "children" : [
    ]
  },
  {
    "attr" : "bundle",
    "op" : "not in",
    "value" : [
      "example.puzzle"
    ],
    "children" : [
    ]
  },
  {
    "attr" : "source",
    "op" : "not in",
    "value" : [
      "154",
      "1",
      "153",
      "348"
    ],
    "children" : [
      {
        "attr" : "sdkver",
        "op" : ">=",
        "value" : "2.0.0",
        "children" : [
        ]
      }
    ]
  },
  {
    "attr" : "source",
    "op" : "in",
    "value" : [
      "154",
      "1",
      "153"
    ],
    "children" : [
      {
        "attr" : "sdkver",
        "op" : ">=",
        "value" : "2.1.13",
        "children" : [
        ]
      }
    ]
  },
  {
    "attr" : "source",
    "op" : "not in",
    "value" : [
      "198"
    ],
    "children" : [
    ]
  }
]

    """

    // The circe decoding error is dropped, so malformed JSON stops main with this exception before
    // any parsing happens.
    val targeting = decode[List[ast.Rule]](targetingJson).getOrElse(throw new Exception("Invalid targeting JSON"))
    // The text printed here is the input to expr.rules below, so the printer's output must stay
    // readable by that grammar, or the Failure branch runs instead.
    val inputString = targeting.print()
    println(inputString)

    // Parse into AST
    fastparse.parse(inputString, expr.rules(_)) match {
      case Parsed.Success(rules, _) =>
        // Print parsed rules
        println("Parsed Rules:")
        rules.foreach(println)

        // Transform AST into TreeF[Predicate]
        val tree = scheme.ana[TreeF, List[ast.Rule], matching.Tree](matching.build(DummyAttrInfoProvider)).apply(rules)

        // Extract patterns
        val patterns = matching.extractPatterns(tree)

        // Print extracted patterns
        println("\nExtracted Patterns:")
        patterns.foreach { pattern =>
          // An empty pattern has no conditions to join, so it is shown as TRUE rather than an
          // empty line.
          val patternStr = if (pattern.isEmpty) {
            "TRUE"
          } else {
            // Each rule becomes the attribute id, the operator and the printed value, such as os,
            // ==, then the printed android value.
            pattern.map { rule =>
              s"${rule.attr.id} ${rule.op} ${rule.value.print}"
            }.mkString(" AND ")
          }
          println(patternStr)
        }

      // The trace is built only on failure, and longMsg is printed in place of any extracted
      // patterns.
      case failure: Parsed.Failure =>
        println("Parsing failed with:")
        println(failure.trace().longMsg)
    }
  }
}
