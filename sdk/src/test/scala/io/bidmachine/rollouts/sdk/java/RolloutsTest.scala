/*
 * Drives the Java-facing Rollouts and Lot through the same ApiServer, with Java maps and lists as
 * inputs. The view holds a US-targeted f_on that carries a variable of every scalar and list type,
 * an f_off with no traffic, and an f_layer that layer 4 sets through its control. f_on's string
 * variable s acts as a marker: create overloads, reloads and close are checked by which value of s
 * a lot returns. The typed getters are checked both for hits and for returning the caller's
 * default on off features, missing variables and type mismatches.
 */
package io.bidmachine.rollouts.sdk.java

import io.bidmachine.rollouts.sdk.IndexAttr
import io.bidmachine.rollouts.sdk.models.FeatureState
import io.bidmachine.rollouts.targeting.ast.Attr
import io.bidmachine.rollouts.targeting.ast.Value.{ArrayValue, BoolValue, NumericValue, StringValue}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import rollouts.stubs.ApiServer

import _root_.java.nio.file.Files
import _root_.java.time.Duration
import _root_.java.util.{Arrays, HashMap => JHashMap, List => JList, Map => JMap}
import scala.jdk.CollectionConverters._
import scala.util.Using

/** The Java facade (Rollouts, Lot) against the stand-in API server, as a Java caller uses it. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RolloutsTest {

  private val dir    = Files.createTempDirectory("java-views")
  private val server = ApiServer.start(dir, 0)
  /**
   * Built from the port the server picked, since start was given port 0.
   */
  private val url    = s"http://127.0.0.1:${server.getAddress.getPort}"

  @AfterAll def stop(): Unit = server.stop(0)

  /**
   * value is raw JSON, so a string must arrive already quoted, as with the s and off variables.
   */
  private def v(id: String, tpe: String, value: String) = s"""{"id":"$id","value":{"type":"$tpe","value":$value}}"""
  private def list(id: String, tpe: String, values: String) =
    s"""{"id":"$id","value":{"type":"Array","elementType":"$tpe","value":[$values]}}"""
  private def feature(id: String, allocs: String, extra: String = "") =
    s"""{"id":"$id","name":"$id","defaults":[],"rollouts":[{"env":"prod","defaults":[],"allocations":[$allocs]}],
       |"experiments":[],"version":1,"sid":1,"createdAt":"2024-01-01T00:00:00Z","updatedAt":"2024-01-01T00:00:00Z"$extra}""".stripMargin
  private def alloc(traffic: Int, targeting: String, vars: String) =
    s"""{"audience":"a$traffic","defaults":[$vars],"traffic":$traffic,"targeting":[$targeting]}"""
  /**
   * The same feature entry sits in layer 4's control and in its variant, so f_layer's mode is c4
   * either way.
   */
  private val layerFeature = s"""{"id":"f_layer","status":"On","variables":[${v("mode", "StringType", "\"c4\"")}]}"""

  // f_on: on in the US, with a variable of each kind; f_off: no traffic; layer 4: everyone gets its control (combo 400)
  private def view(s: String) =
    // s becomes f_on's string variable s, and every other variable is fixed.
    s"""{"namespaceId":"ns","namespaceName":"NS","environments":[],"holdoutPercent":0,"experiments":[],
       |"attributes":[{"id":"country","tpe":"String","allowedScopes":[]}],
       |"features":[
       |  ${feature("f_on", alloc(100, """{"attr":"country","op":"==","value":"US","children":[]}""",
      List(v("s", "StringType", s""""$s""""), v("n", "IntType", "7"), v("x", "FloatType", "2.9"), v("b", "BoolType", "true"),
        list("strs", "StringType", "\"a\",\"b\""), list("ints", "IntType", "1,2"), list("floats", "FloatType", "1.5,2.5"),
        list("bools", "BoolType", "true,false")).mkString(",")), ""","tags":[{"name":"fanout"}],"scope":"main"""")},
       |  ${feature("f_off", alloc(0, "", v("s", "StringType", "\"off\"")))},
       |  ${feature("f_layer", "")}],
       |"layers":[{"id":4,"control":{"rangeUpperBoundary":0,"features":[$layerFeature]},
       |  "variants":[{"id":1,"rangeUpperBoundary":0,"targeting":[],"features":[$layerFeature]}]}]}""".stripMargin

  private def write(ns: String, s: String): Unit = {
    Files.createDirectories(dir.resolve(ns))
    Files.writeString(dir.resolve(ns).resolve("prod.json"), view(s))
  }
  // Runs once while the single test instance is built, so namespace ns holds s = hi before any
  // test starts.
  write("ns", "hi")

  /**
   * The default interval of 3600 is far above the 1 used by closeStopsTheUpdates, so these views
   * do not reload in the middle of a test.
   */
  private def create(ns: String = "ns", interval: Int = 3600) = Rollouts.create("dG9rZW4=", url, "api", "prod", ns, interval)
  private val us = JMap.of[String, AnyRef]("country", "US")
  private val de = JMap.of[String, AnyRef]("country", "DE")

  @Test def eachCreateOverloadLoadsTheView(): Unit =
    List(
      () => create(),
      () => Rollouts.create("dG9rZW4=", url, "api", "prod", "ns", 3600, JList.of[IndexAttr](IndexAttr.Simple("country", 16))),
      () => Rollouts.create("dG9rZW4=", url, "api", "prod", "ns", 3600, Duration.ofSeconds(5), JList.of[IndexAttr]())
    ).foreach(make => Using.resource(make())(r => assertEquals("hi", r.matchFeature("f_on", "u1", us).getString("f_on", "s", "none"))))

  @Test def matchMethodsGiveLotsWithTheViewsValues(): Unit = Using.resource(create()) { r =>
    val lots = List(r.matchAllFeatures("u1", us), r.matchFeature("f_on", "u1", us), r.matchFeatures(JList.of("f_on", "f_off"), "u1", us),
      r.matchScope("main", "u1", us))
    lots.foreach { lot =>
      assertTrue(lot.isOn("f_on"))
      assertFalse(lot.isOff("f_on"))
      assertTrue(lot.getFeatureState("f_on").isInstanceOf[FeatureState.On])
      assertEquals(7.0, lot.getDouble("f_on", "n", 0), 0.0) // an int variable widens
      assertEquals(2L, lot.getLong("f_on", "x", 0)) // a float variable truncates
      assertEquals("hi", lot.getString("f_on", "s", "none"))
      assertTrue(lot.getBoolean("f_on", "b", false))
      assertEquals(JList.of("a", "b"), lot.getStringList("f_on", "strs", null))
      assertEquals(JList.of(1L, 2L), lot.getLongList("f_on", "ints", null))
      assertEquals(JList.of(1.5, 2.5), lot.getDoubleList("f_on", "floats", null))
      assertEquals(JList.of(true, false), lot.getBooleanList("f_on", "bools", null))
      // 400 reads as layer 4 times 100 plus 0 for its control, and layer 4 is the only layer in
      // this view.
      assertArrayEquals(Array(400L), lot.exposureIds())
      assertArrayEquals(Array(400), lot.variantComboIds())
    }
    def ids(lot: Lot) = lot.underlying.state.keySet.map(_.value)
    // matchFeatures returns exactly the two requested ids, matchScope returns only f_on as the one
    // feature in scope main, and matchAllFeatures also includes the layer's f_layer.
    assertEquals(Set("f_on", "f_off"), ids(lots(2)))
    assertEquals(Set("f_on"), ids(lots(3)))
    assertTrue(ids(lots.head).contains("f_layer"))
  }

  @Test def defaultsComeBackForAFeatureThatIsOffOrAVariableOfAnotherType(): Unit = Using.resource(create()) { r =>
    // The assertSame checks below require the very list passed as the default to come back. d only
    // casts that list to each getter's element type.
    val dflt = new _root_.java.util.ArrayList[Any]()
    def d[A] = dflt.asInstanceOf[JList[A]]
    val off = r.matchFeatures(JList.of("f_on", "f_off"), "u2", de)
    // An unknown id counts as off, yet getFeatureState returns null for it rather than an Off
    // state.
    assertTrue(off.isOff("f_on") && off.isOff("f_off") && off.isOff("missing"))
    assertTrue(off.getFeatureState("f_on").isInstanceOf[FeatureState.Off] && off.getFeatureState("f_off").isInstanceOf[FeatureState.Off])
    assertNull(off.getFeatureState("missing"))
    assertEquals("none", off.getString("f_on", "s", "none"))
    assertEquals("none", off.getString("f_off", "s", "none"))
    assertEquals(-1.0, off.getDouble("f_on", "n", -1), 0.0)
    assertEquals(-1L, off.getLong("f_on", "n", -1))
    // The result follows the given default both ways, which shows that no value was read.
    assertTrue(off.getBoolean("f_on", "b", true) && !off.getBoolean("f_on", "b", false))
    assertSame(dflt, off.getStringList("f_on", "strs", d))
    assertSame(dflt, off.getLongList("f_on", "ints", d))
    assertSame(dflt, off.getDoubleList("f_on", "floats", d))
    assertSame(dflt, off.getBooleanList("f_on", "bools", d))

    val on = r.matchAllFeatures("u1", us)
    // On f_on, a getter whose type does not fit the variable, such as a number asked of the string
    // s, returns the default, and so does a variable that f_on lacks.
    assertEquals(-1.0, on.getDouble("f_on", "s", -1), 0.0)
    assertEquals(-1L, on.getLong("f_on", "b", -1))
    assertEquals("none", on.getString("f_on", "n", "none"))
    assertFalse(on.getBoolean("f_on", "s", false))
    assertEquals("none", on.getString("f_on", "missing", "none"))
    assertSame(dflt, on.getStringList("f_on", "ints", d))
    assertSame(dflt, on.getLongList("f_on", "strs", d))
    assertSame(dflt, on.getDoubleList("f_on", "bools", d))
    assertSame(dflt, on.getBooleanList("f_on", "s", d))
  }

  @Test def findsFeaturesByIdAndTags(): Unit = Using.resource(create()) { r =>
    assertEquals("f_on", r.findById("f_on").id.value)
    assertNull(r.findById("missing"))
    assertEquals(List("f_on"), r.findByTags("other", "fanout").asScala.map(_.id.value).toList)
    assertTrue(r.findByTags("other").isEmpty)
  }

  @Test def makeContextConvertsJavaMaps(): Unit = {
    val attrs = new JHashMap[String, AnyRef]()
    // Int, Long and Double all become NumericValue, while an Object of no known kind yields no
    // attribute.
    attrs.putAll(JMap.of("s", "x", "i", Int.box(3), "l", Long.box(5L), "d", Double.box(1.5), "b", Boolean.box(true), "o", new Object))
    // Inside a list, the nested list and the null element are dropped, as the expected ArrayValue
    // of three items shows.
    attrs.put("list", Arrays.asList("a", Int.box(1), Boolean.box(false), JList.of("nested"), null))
    val ctx = Rollouts.makeContext("u1", attrs)
    def at(id: String) = ctx.attributes(Attr(id))
    assertEquals("u1", ctx.key)
    assertEquals(Some(StringValue("x")), at("s"))
    assertEquals(List(Some(NumericValue(3)), Some(NumericValue(5)), Some(NumericValue(1.5))), List("i", "l", "d").map(at))
    assertEquals(Some(BoolValue.True), at("b"))
    assertEquals(Some(ArrayValue(Vector(StringValue("a"), NumericValue(1), BoolValue.False))), at("list"))
    assertEquals(None, at("o"))
    assertEquals(None, at("missing"))
  }

  @Test def closeStopsTheUpdates(): Unit = {
    write("closing", "hi")
    // Both instances use interval 1. Closing one before the rewrite must leave it at hi, while the
    // other picks up bye.
    val (closed, open) = (create("closing", 1), create("closing", 1))
    closed.close()
    write("closing", "bye")
    def s(r: Rollouts) = r.matchFeature("f_on", "u1", us).getString("f_on", "s", "none")
    // A 10 s polling deadline, in nanoseconds.
    val deadline = System.nanoTime() + 10e9.toLong
    while (s(open) != "bye" && System.nanoTime() < deadline) Thread.sleep(100)
    open.close()
    // Matching still answers after close, from the last view that was loaded.
    assertEquals("bye", s(open))
    assertEquals("hi", s(closed))
  }
}
