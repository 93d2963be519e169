/*
 * Pins the JSON shape of a namespace view. One feature fixture carries every variable value kind,
 * nested targeting rules and an experiment, next to the model value it must decode to. The tests
 * decode the server view and re-encode it to the same JSON, decode an SDK-shaped response with
 * explicit experiments, and check that malformed values, types and ops are rejected.
 */
package io.bidmachine.rollouts.model

import io.bidmachine.rollouts.targeting.ast.{Attr, Op, Rule, Value}
import io.bidmachine.rollouts.targeting.validation.AttributeType
import io.circe.{Decoder, Json}
import io.circe.parser.parse
import io.circe.syntax._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

import java.time.Instant

/**
 * Shared fixtures; ModelTest builds its overview from this feature.
 */
object NamespaceViewJsonTest {
  /**
   * Every optional field is written out, null ones included, because the server-view test compares
   * the re-encoded view with this text once parsed. The "sdkver" value "2.0.0" stays a string rule
   * value, while ["US"] becomes an array of one string.
   */
  val featureJson: String =
    """{"id": "banner", "name": "Banner", "description": null,
      | "defaults": [
      |  {"id": "enabled", "value": {"type": "BoolType", "value": true}},
      |  {"id": "size", "value": {"type": "IntType", "value": 3}},
      |  {"id": "ratio", "value": {"type": "FloatType", "value": 1.0}},
      |  {"id": "title", "value": {"type": "StringType", "value": "hi"}},
      |  {"id": "sizes", "value": {"type": "Array", "value": [1, 2], "elementType": "IntType"}},
      |  {"id": "extra", "value": {"type": "JsonType", "value": {"a": [1]}}}],
      | "rollouts": [{"env": "prod", "defaults": [], "allocations": [{"audience": "everyone",
      |   "defaults": [{"id": "size", "value": {"type": "IntType", "value": 5}}], "traffic": 50.0,
      |   "targeting": [{"attr": "country", "op": "in", "value": ["US"],
      |     "children": [{"attr": "sdkver", "op": ">=", "value": "2.0.0", "children": []}]}]}]}],
      | "experiments": [{"id": "exp1", "name": "Exp", "env": "prod", "audience": "everyone", "traffic": 10.0,
      |   "variants": [{"id": "a", "name": "A", "featureStatus": "On", "defaults": [], "traffic": 100.0}], "targeting": []}],
      | "tags": [{"name": "ui"}], "scope": "apps", "samplingSettings": {"type": "Attribute", "samplingAttr": "country"},
      | "samplingAttr": null, "version": 1, "sid": -1, "createdAt": "2024-01-01T00:00:00Z", "updatedAt": "2024-01-02T00:00:00Z"}""".stripMargin
  /**
   * allowedValues decode through the rule value decoder into string values, matching attribute
   * below.
   */
  val attributesJson = """[{"id": "country", "tpe": "String", "allowedValues": ["US", "DE"], "allowedScopes": ["apps"]}]"""
  val environmentsJson = """[{"id": "prod", "name": "Production", "color": "#ff0000"}]"""

  /**
   * Mirrors featureJson field by field. The timestamps are fixed because their defaults are
   * Instant.now(). Version and sid keep their defaults of 1 and -1 to match "version": 1 and
   * "sid": -1.
   */
  val feature: Feature = Feature(
    id = FeatureId("banner"),
    name = FeatureName("Banner"),
    description = None,
    defaults = List(
      Variable(VariableId("enabled"), BooleanValue(true)),
      Variable(VariableId("size"), IntValue(3)),
      Variable(VariableId("ratio"), FloatValue(1.0)),
      Variable(VariableId("title"), StringValue("hi")),
      Variable(VariableId("sizes"), ArrayValue(List(IntValue(1), IntValue(2)))),
      Variable(VariableId("extra"), JsonValue(Json.obj("a" -> Json.arr(Json.fromInt(1)))))
    ),
    rollouts = List(Rollout(EnvironmentId("prod"), Nil, List(Allocation(
      AudienceId("everyone"), List(Variable(VariableId("size"), IntValue(5))), Percent(50.0),
      List(Rule(Attr("country"), Op.In, Value.ArrayValue(Vector(Value.StringValue("US"))),
        List(Rule(Attr("sdkver"), Op.GtE, Value.StringValue("2.0.0"), Nil)))))))),
    experiments = List(Experiment(ExperimentId("exp1"), ExperimentName("Exp"), EnvironmentId("prod"), AudienceId("everyone"),
      Percent(10.0), List(Variant(VariantId("a"), VariantName("A"), FeatureStatus.On, Nil, Percent(100.0))))),
    tags = Some(Set(Tag(TagName("ui")))),
    scope = Some(ScopeId("apps")),
    samplingSettings = Some(SamplingSettings(SamplingType.Attribute, AttributeId("country"))),
    createdAt = Instant.parse("2024-01-01T00:00:00Z"),
    updatedAt = Instant.parse("2024-01-02T00:00:00Z")
  )
  /**
   * "tpe": "String" reads as AttributeType.String by entry name. The allowed values form a set, so
   * their order in the JSON does not matter.
   */
  val attribute: Attribute = Attribute(AttributeId("country"), AttributeType.String,
    Some(Set(Value.StringValue("US"), Value.StringValue("DE"))), Set(ScopeId("apps")))
  /**
   * The "color" key decodes into the Option field as Some.
   */
  val environment: Environment = Environment(EnvironmentId("prod"), EnvironmentName("Production"), Some("#ff0000"))
}

class NamespaceViewJsonTest {
  import NamespaceViewJsonTest._

  /**
   * Reaches the codecs through json.all. The second assertion holds only if every codec writes
   * back exactly what it read, nulls included.
   */
  @Test def serverViewDecodesAndEncodesUnchanged(): Unit = {
    import io.bidmachine.rollouts.model.json.all._
    // toTry.get throws on a parse or decode failure, which fails the test with that error.
    val json = parse(s"""{"namespaceId": "ns", "namespaceName": "Namespace", "attributes": $attributesJson,
                        |"environments": $environmentsJson, "features": [$featureJson]}""".stripMargin).toTry.get
    val view = json.as[NamespaceView].toTry.get
    assertEquals(NamespaceView(NamespaceId("ns"), NamespaceName("Namespace"), List(attribute), List(environment), List(feature)), view)
    assertEquals(json, view.asJson)
  }

  /**
   * ViewRes gives the shape of the SDK response. Its decoder is derived from the imported
   * RolloutsCodecs members, so each field uses the model codecs.
   */
  @Test def sdkViewDecodesFeaturesAndExperiments(): Unit = {
    import io.bidmachine.rollouts.model.json.RolloutsCodecs._
    final case class ViewRes(namespaceId: NamespaceId, attributes: List[Attribute], features: List[Feature],
                             experiments: List[ExperimentView], namespaceName: String, environments: List[Environment])
    val decoder: Decoder[ViewRes] = io.circe.generic.semiauto.deriveDecoder
    // A null rule value decodes to NoneValue, "==" and "not in" decode to Op.Eq and Op.NotIn, and
    // "scope": null decodes to None.
    val experimentJson =
      """{"id": "x1", "traffic": 20.0, "features": ["banner"], "scope": null,
        | "targeting": [{"attr": "mediation_id", "op": "==", "value": null, "children": []},
        |               {"attr": "ifa", "op": "not in", "value": ["0"], "children": []}],
        | "variants": [{"id": "a", "name": "A", "traffic": 100.0,
        |               "features": [{"featureId": "banner", "featureStatus": "Off", "variables": []}]}]}""".stripMargin
    val res = io.circe.parser.decode(s"""{"namespaceId": "ns", "attributes": $attributesJson, "features": [$featureJson],
        |"experiments": [$experimentJson], "namespaceName": "Namespace", "environments": $environmentsJson}""".stripMargin)(decoder)
      .toTry.get
    assertEquals(List(feature), res.features)
    assertEquals(List(ExperimentView(
      ExplicitExperimentId("x1"), Percent(20.0),
      List(Rule(Attr("mediation_id"), Op.Eq, Value.NoneValue, Nil), Rule(Attr("ifa"), Op.NotIn, Value.ArrayValue(Vector(Value.StringValue("0"))), Nil)),
      List(FeatureId("banner")),
      List(ExperimentVariant(VariantId("a"), VariantName("A"), List(VariantFeature(FeatureId("banner"), FeatureStatus.Off, Nil)), Percent(100.0))),
      None)), res.experiments)
  }

  /**
   * An empty array decodes without elementType while [1] fails; 1.5 is not an IntType, "Integer"
   * is not a type name, and "~" is not an op.
   */
  @Test def malformedValuesAndRulesAreRejected(): Unit = {
    import io.bidmachine.rollouts.model.json.rollouts._
    def value(s: String) = io.circe.parser.decode[VariableValue](s)
    assertEquals(Right(ArrayValue(Nil)), value("""{"type": "Array", "value": []}"""))
    assertTrue(value("""{"type": "Array", "value": [1]}""").left.toOption.get.getMessage.endsWith("An array value must have an elementType field."))
    assertTrue(value("""{"type": "IntType", "value": 1.5}""").isLeft)
    assertTrue(value("""{"type": "Integer", "value": 1}""").left.toOption.get.getMessage.contains("Expected valid VariableValueType"))
    assertTrue(io.circe.parser.decode[Rule]("""{"attr": "a", "op": "~", "value": 1, "children": []}""").isLeft)
  }
}
