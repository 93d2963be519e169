/*
 * Circe codecs of the targeting rule tree. Each rule value is written as bare JSON, and each rule
 * as a four-key object.
 */
package io.bidmachine.rollouts.model.json

import cats.syntax.all._
import enumeratum.values.{Circe => ValueCirce}
import io.bidmachine.rollouts.targeting.ast.{Attr, Op, Rule, Value}
import io.circe.{Decoder, Encoder, Json}
import io.circe.syntax._

/**
 * A rule is `{"attr": id, "op": Op.value, "value": null | string | number | bool | [..],
 * "children": [..]}`.
 */
trait RulesCodecs {

  implicit val ValueEncoder: Encoder[Value] = Encoder.instance {
    case Value.BoolValue(b)    => Json.fromBoolean(b)
    case Value.NumericValue(n) => Json.fromDoubleOrNull(n)
    case Value.StringValue(s)  => Json.fromString(s)
    case Value.ArrayValue(vs)  => vs.asJson
    case Value.NoneValue       => Json.Null
  }
  /**
   * Folds over the JSON kind: null gives NoneValue, any number a double (3 reads as
   * NumericValue(3.0)), arrays recurse, and an object fails.
   */
  implicit val ValueDecoder: Decoder[Value] = Decoder.instance { c =>
    c.value.fold(
      Value.NoneValue.asRight,
      Value.BoolValue(_).asRight,
      n => Value.NumericValue(n.toDouble).asRight,
      Value.StringValue(_).asRight,
      _.toVector.traverse(_.as[Value]).map(Value.ArrayValue(_)),
      _ => Left(io.circe.DecodingFailure("Expected a rule value, but got an object", c.history))
    )
  }

  /**
   * Ops travel as their value strings, such as "in", ">=" or "not in"; an unknown one like "~"
   * fails.
   */
  implicit val OpEncoder: Encoder[Op] = ValueCirce.encoder(Op)
  implicit val OpDecoder: Decoder[Op] = ValueCirce.decoder(Op)

  implicit val RuleEncoder: Encoder[Rule] = Encoder.instance { r =>
    Json.obj("attr" -> r.attr.id.asJson, "op" -> r.op.asJson, "value" -> r.value.asJson, "children" -> r.children.asJson)
  }
  /**
   * Nested children reuse this decoder, which works because the lambda runs only at decode time,
   * after the val is set. The first missing or bad key fails the whole rule.
   */
  implicit val RuleDecoder: Decoder[Rule] = Decoder.instance { c =>
    (c.get[String]("attr").map(Attr(_)), c.get[Op]("op"), c.get[Value]("value"), c.get[List[Rule]]("children"))
      .mapN(Rule(_, _, _, _))
  }
}
