/*
 * Tests three things: that the overview response survives a jsoniter round trip, how variable
 * value types are named and classed, and the wrapper constructors' error messages.
 */
package io.bidmachine.rollouts.model

import com.github.plokhotnyuk.jsoniter_scala.core.{readFromString, writeToString}
import io.bidmachine.rollouts.feature.HttpProtocol.FeaturesOverview
import io.circe.Json
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test

class ModelTest {

  /**
   * The fixture feature has no description, an allocation at 50 percent and the initial version,
   * so its item reads "", active and 1.
   */
  @Test def featuresOverviewWritesAndReads(): Unit = {
    val res  = FeaturesOverview.Res.from(Seq(NamespaceViewJsonTest.feature))
    val json = writeToString(res)
    assertEquals(res, readFromString[FeaturesOverview.Res](json))
    val item = res.items.head
    assertEquals(("banner", "Banner", "", true, 1L), (item.id.value, item.name, item.description, item.isActive, item.version.value))
  }

  /**
   * Names must match exactly: "inttype" and "Bool" find nothing, and the error for "Bool" ends
   * with the name in brackets.
   */
  @Test def variableValueTypeNamesAndOf(): Unit = {
    import VariableValueType._
    assertEquals((Array, Some(IntType)), of(ArrayValue(List(IntValue(1)))))
    assertEquals((Array, None), of(ArrayValue(Nil)))
    assertEquals((JsonType, None), of(JsonValue(Json.True)))
    assertEquals(List(BoolType, IntType, FloatType, StringType), List(BooleanValue(true), IntValue(1), FloatValue(1), StringValue("")).map(of(_)._1))
    List(Array, JsonType, BoolType, IntType, FloatType, StringType).foreach(t => assertEquals(Some(t), withName(name(t))))
    assertEquals(None, withName("inttype"))
    assertTrue(withNameEither("Bool").left.toOption.get.endsWith("but got [Bool]"))
  }

  /**
   * Percent's bounds are inclusive, so 0.0 passes while 100.5 fails; safeApply rejects the space
   * in "a b".
   */
  @Test def wrapperFromRejectsAndAccepts(): Unit = {
    assertEquals(Left("Predicate isEmpty() did not fail."), NamespaceId.from(""))
    assertEquals(Left("Namespace id a b must match [\\w-]+"), NamespaceId.safeApply("a b"))
    assertEquals(Right("ns-1"), NamespaceId.safeApply("ns-1").map(_.value))
    assertEquals(Left("Predicate isEmpty() did not fail."), FeatureId.from(""))
    assertEquals(Left("Percent must be in [0, 100], but got 100.5"), Percent.from(100.5))
    assertEquals(Right(0.0), Percent.from(0.0).map(_.double))
  }
}
