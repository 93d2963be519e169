/*
 * Runs the Features SDK in IO against an ApiServer that serves view JSON files from a temporary
 * folder. Each test writes a view, builds a Features resource on it and checks the lots that the
 * match and find methods return. One view builder packs every case into a single namespace:
 * country, os and age rules, zero and half traffic, experiments and experiment groups, layers and
 * holdout. Tests that reload data, delete it or count requests write to namespaces of their own,
 * so the shared namespace ns always holds the same default view.
 */
package io.bidmachine.rollouts.sdk

import cats.effect.IO
import cats.effect.unsafe.implicits.global
import io.bidmachine.rollouts.model.{EnvironmentId, FeatureId, NamespaceId, ScopeId, VariableId}
import io.bidmachine.rollouts.sdk.models.{Context, Holdout, Lot}
import io.bidmachine.rollouts.targeting.ast.{Attr, Value}
import io.bidmachine.rollouts.targeting.ast.Value.{NumericValue, StringValue}
import kamon.Kamon
import kamon.metric.{MetricBuilding, MetricRegistry}
import kamon.tag.TagSet
import kamon.util.Clock
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import rollouts.stubs.ApiServer

import _root_.java.nio.file.{Files, Path}
import scala.concurrent.duration._

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class FeaturesTest {

  private val dir    = Files.createTempDirectory("views")
  /**
   * Port 0 lets the OS choose a free port, which config reads back. No token is given, so any
   * Basic authorization header is accepted.
   */
  private val server = ApiServer.start(dir, 0)

  @AfterAll def stop(): Unit = server.stop(0)

  // ---- views, written as the API serves them ----
  private def rule(attr: String, op: String, value: String) = s"""{"attr":"$attr","op":"$op","value":$value,"children":[]}"""
  private def str(id: String, v: String)                    = s"""{"id":"$id","value":{"type":"StringType","value":"$v"}}"""
  private def int(id: String, v: Int)                       = s"""{"id":"$id","value":{"type":"IntType","value":$v}}"""
  /**
   * The audience name follows the traffic, as in a50. Empty targeting or defaults become empty
   * JSON arrays.
   */
  private def alloc(traffic: Int, targeting: String = "", defaults: String = "") =
    s"""{"audience":"a$traffic","defaults":[$defaults],"traffic":$traffic,"targeting":[$targeting]}"""
  /**
   * extra is spliced in after updatedAt, so it must begin with a comma, as the tags, scope and
   * samplingSettings fields passed in view do.
   */
  private def feature(id: String, allocs: String = "", extra: String = "", defaults: String = "") =
    s"""{"id":"$id","name":"$id","defaults":[$defaults],"rollouts":[{"env":"prod","defaults":[],"allocations":[$allocs]}],
       |"experiments":[],"version":1,"sid":1,"createdAt":"2024-01-01T00:00:00Z","updatedAt":"2024-01-01T00:00:00Z"$extra}""".stripMargin
  /**
   * Each group experiment takes 50% traffic and claims f_grp with one full-traffic variant that
   * sets size to the given number: 1 for g1 and 2 for g2.
   */
  private def groupExperiment(id: String, size: Int) = s"""{"id":"$id","traffic":50,"targeting":[],"features":["f_grp"],
    |"variants":[{"id":"v","name":"v","traffic":100,"features":[{"featureId":"f_grp","featureStatus":"On","variables":[${int("size", size)}]}]}]}""".stripMargin
  private def layerFeature(id: String, mode: String) = s"""{"id":"$id","status":"On","variables":[${str("mode", mode)}]}"""

  /**
   * color is f_target's allocation value, which overrides the feature default red, and holdout
   * becomes holdoutPercent. Layer 3 gives f_layer a control up to 50 and a US-targeted variant 7
   * up to 100, while both ranges of layer 4 end at 0.
   */
  private def view(color: String = "blue", holdout: Int = 0): String =
    s"""{"namespaceId":"ns","namespaceName":"NS","environments":[],"holdoutPercent":$holdout,
       |"attributes":[{"id":"country","tpe":"String","allowedScopes":[]},{"id":"os","tpe":"String","allowedValues":["ios","android"],"allowedScopes":[]},
       |  {"id":"age","tpe":"Numeric","allowedScopes":[]},{"id":"uid","tpe":"String","allowedScopes":[]}],
       |"features":[
       |  ${feature("f_target", alloc(100, rule("country", "==", "\"US\""), str("color", color)), ""","tags":[{"name":"fanout"}],"scope":"main"""", str("color", "red"))},
       |  ${feature("f_zero", alloc(0))},
       |  ${feature("f_half", alloc(50), ""","samplingSettings":{"type":"AttributePlusFeature","samplingAttr":"uid"}""")},
       |  ${feature("f_adult", alloc(100, rule("age", ">=", "18")))},
       |  ${feature("f_os", alloc(100, rule("os", "==", "\"android\"")))},
       |  ${feature("f_gt15", alloc(100, rule("age", ">", "15")))}, ${feature("f_gte2", alloc(100, rule("age", ">=", "2")))},
       |  ${feature("f_lt8", alloc(100, rule("age", "<", "8")))},
       |  ${feature("f_exp", alloc(100, "", int("size", 1)))}, ${feature("f_grp", alloc(100, "", int("size", 0)))},
       |  ${feature("f_layer", extra = ""","scope":"main"""")},
       |  ${feature("f_layer4")}],
       |"experiments":[{"id":"e1","traffic":100,"targeting":[${rule("os", "==", "\"ios\"")}],"features":["f_exp"],
       |  "variants":[{"id":"v0","name":"v0","traffic":0,"features":[{"featureId":"f_exp","featureStatus":"On","variables":[${int("size", 9)}]}]},
       |    {"id":"v1","name":"v1","traffic":100,"features":[{"featureId":"f_exp","featureStatus":"On","variables":[${int("size", 3)}]}]}]},
       |  ${groupExperiment("g1", 1)}, ${groupExperiment("g2", 2)}],
       |"layers":[
       |  {"id":3,"control":{"rangeUpperBoundary":50,"features":[${layerFeature("f_layer", "control")}]},
       |   "variants":[{"id":7,"rangeUpperBoundary":100,"targeting":[${rule("country", "==", "\"US\"")}],"features":[${layerFeature("f_layer", "v7")}]}]},
       |  {"id":4,"control":{"rangeUpperBoundary":0,"features":[${layerFeature("f_layer4", "c4")}]},
       |   "variants":[{"id":1,"rangeUpperBoundary":0,"targeting":[],"features":[${layerFeature("f_layer4", "v1")}]}]}]}""".stripMargin

  /**
   * Overwrites <dir>/<ns>/prod.json. The server reads the file on every request, so a rewrite
   * shows up at the SDK's next update.
   */
  private def write(ns: String, json: String): Path = {
    Files.createDirectories(dir.resolve(ns))
    Files.writeString(dir.resolve(ns).resolve("prod.json"), json)
  }

  /**
   * The one-hour default keeps a view from reloading within a test, and only the reload tests
   * shorten it. indexed defaults to no attribute index.
   */
  private def config(ns: String, interval: FiniteDuration = 1.hour, indexed: Seq[IndexAttr] = Seq.empty) = FeaturesConfig(
    ClientConfig("dG9rZW4=", s"http://127.0.0.1:${server.getAddress.getPort}", "api"),
    EnvironmentId("prod"), NamespaceId(ns), interval, indexed
  )

  /**
   * Runs f while the Features resource is open, so updates stop once f returns. f goes through
   * IO.blocking because it calls unsafeRunSync on the match effects itself, and the outer
   * unsafeRunSync holds the JUnit thread until the resource is released.
   */
  private def withFeatures[A](cfg: FeaturesConfig)(f: Features[IO] => A): A =
    Features.make[IO](cfg, (c: FeaturesConfig) => RolloutsClient.make[IO](c.clientConfig, c.namespaceId, c.environmentId))
      .use(features => IO.blocking(f(features))).unsafeRunSync()

  /**
   * Attributes that are not given look up as None.
   */
  private def ctx(key: String, attrs: (String, Value)*): Context = {
    val m = attrs.toMap
    Context(key, (a: Attr) => m.get(a.id))
  }
  /**
   * US, ios, 30: passes f_target's country rule, f_adult's age >= 18 and e1's ios targeting, and
   * fails f_os.
   */
  private val us      = ctx("user-1", "country" -> StringValue("US"), "os" -> StringValue("ios"), "age" -> NumericValue(30))
  /**
   * DE, android, 12: the reverse, so of these only f_os passes.
   */
  private val de      = ctx("user-2", "country" -> StringValue("DE"), "os" -> StringValue("android"), "age" -> NumericValue(12))
  private def fid(s: String) = FeatureId(s)
  private def color(lot: Lot) = lot.valueOf[String](fid("f_target"), VariableId("color"))
  private def mode(lot: Lot, f: String) = lot.valueOf[String](fid(f), VariableId("mode"))

  /**
   * cond is by-name, so each pass re-evaluates it. It polls every 50 ms for at most 10 s, then
   * asserts once more, so a timeout fails with the last result.
   */
  private def eventually(cond: => Boolean): Unit = {
    val deadline = System.nanoTime() + 10.seconds.toNanos
    while (!cond && System.nanoTime() < deadline) Thread.sleep(50)
    assertTrue(cond)
  }

  @Test def loadsViewAtStartAndAgainAfterUpdateInterval(): Unit = {
    write("reload", view(color = "blue"))
    // The 200 ms interval lets the green view replace blue well inside eventually's 10 s deadline.
    withFeatures(config("reload", 200.millis)) { features =>
      assertEquals(Some("blue"), color(features.matchFeature(fid("f_target"), us).unsafeRunSync()))
      write("reload", view(color = "green"))
      eventually(color(features.matchFeature(fid("f_target"), us).unsafeRunSync()).contains("green"))
    }
  }

  @Test def unknownNamespaceKeepsPreviousData(): Unit = {
    write("gone", view())
    withFeatures(config("gone", 100.millis)) { features =>
      // Once the file is deleted the server answers 204, and the SDK must keep the view it loaded
      // earlier.
      Files.delete(dir.resolve("gone").resolve("prod.json"))
      Thread.sleep(1000) // several updates answered 204
      assertTrue(features.findById(fid("f_target")).unsafeRunSync().isDefined)
      assertEquals(Some("blue"), color(features.matchAllFeatures(us).unsafeRunSync()))
    }
    // a namespace never served starts empty instead of failing
    withFeatures(config("never"))(features => assertEquals(None, features.findById(fid("f_target")).unsafeRunSync()))
  }

  @Test def targetingAndAllocationTrafficDecideStatesAndVariables(): Unit = {
    write("ns", view())
    withFeatures(config("ns")) { features =>
      val one = features.matchFeature(fid("f_target"), us).unsafeRunSync()
      assertTrue(one.isOn(fid("f_target")))
      assertEquals(Some("blue"), color(one)) // the allocation's variables override the feature defaults
      val off = features.matchFeature(fid("f_target"), de).unsafeRunSync()
      assertTrue(off.isOff(fid("f_target")))
      // An off feature gives the caller's fallback, not the feature default red.
      assertEquals("none", off.valueOf(fid("f_target"), VariableId("color"), "none"))

      val all = features.matchAllFeatures(us).unsafeRunSync()
      // For us: f_target is on by country, f_adult is on since 30 >= 18, f_zero is off with 0
      // traffic, and f_os is off since ios is not android.
      assertTrue(all.isOn(fid("f_target")) && all.isOn(fid("f_adult")) && all.isOff(fid("f_zero")) && all.isOff(fid("f_os")))
      val allDe = features.matchAllFeatures(de).unsafeRunSync()
      assertTrue(allDe.isOff(fid("f_target")) && allDe.isOff(fid("f_adult")) && allDe.isOn(fid("f_os")))

      val some = features.matchFeatures(List(fid("f_target"), fid("f_zero")), us).unsafeRunSync()
      // Only the requested ids come back, off ones included.
      assertEquals(Set("f_target", "f_zero"), some.state.keySet.map(_.value))
      assertTrue(some.isOn(fid("f_target")) && some.isOff(fid("f_zero")))

      val scoped = features.matchScope(ScopeId("main"), us).unsafeRunSync()
      // Only f_target and f_layer declare scope main.
      assertEquals(Set("f_target", "f_layer"), scoped.state.keySet.map(_.value))

      // 50% traffic sampled by the uid attribute: stable per user, about half of the users
      val users = (1 to 400).map(i => ctx(s"k$i", "uid" -> StringValue(s"u$i")))
      val on    = users.map(u => features.matchFeature(fid("f_half"), u).unsafeRunSync().isOn(fid("f_half")))
      // Each user must get the same answer whether f_half is matched alone or among all features,
      // so the 50% split depends on the uid and not on the call.
      assertEquals(on, users.map(u => features.matchAllFeatures(u).unsafeRunSync().isOn(fid("f_half"))))
      assertTrue(on.count(identity) > 140 && on.count(identity) < 260, s"${on.count(identity)} of 400 on")
    }
  }

  @Test def experimentsAndLayersDecideVariants(): Unit = {
    write("ns", view())
    withFeatures(config("ns")) { features =>
      def size(lot: Lot) = lot.valueOf[Int](fid("f_exp"), VariableId("size"))
      // the assigned variant (v0 has no traffic) for the experiment's audience, off for the rest of its traffic
      assertEquals(Some(3), size(features.matchFeature(fid("f_exp"), us).unsafeRunSync()))
      assertEquals(Some(3), size(features.matchAllFeatures(us).unsafeRunSync()))
      // de is android, so it fails e1's ios targeting, and f_exp is off even though its own
      // allocation has full traffic.
      assertTrue(features.matchFeature(fid("f_exp"), de).unsafeRunSync().isOff(fid("f_exp")))
      assertTrue(features.matchAllFeatures(de).unsafeRunSync().isOff(fid("f_exp")))
      // two experiments of one group at 50% each take all the traffic between them
      val grp = (1 to 100).map(i => features.matchFeature(fid("f_grp"), ctx(s"grp-$i")).unsafeRunSync().valueOf[Int](fid("f_grp"), VariableId("size")))
      // One hundred keys without attributes must land in g1 or g2, the only experiments claiming
      // f_grp, with both seen and none off.
      assertEquals(Set(Some(1), Some(2)), grp.toSet)

      (1 to 40).foreach { i =>
        val user     = ctx(s"layer-$i", "country" -> StringValue(if (i % 2 == 0) "US" else "DE"))
        // Uses the SDK's own sampling with layer 3's id to predict which range this user's bucket
        // falls in.
        val inRange  = Features.samplingFor(user).derive(3).traffic() <= 50 // control covers [0, 50]
        val expected = if (inRange) "control" else if (i % 2 == 0) "v7" else "control" // v7 targets US only
        val lots = List(
          features.matchAllFeatures(user),
          features.matchFeature(fid("f_layer"), user),
          features.matchFeatures(List(fid("f_layer"), fid("f_layer4")), user),
          features.matchScope(ScopeId("main"), user)
        ).map(_.unsafeRunSync())
        lots.foreach { lot =>
          // Combo ids read as layer id times 100 plus variant id, with 0 for control: 300 for
          // layer 3's control, 307 above 50, and 400 for layer 4's control. A DE user above 50
          // still gets 307, while its mode falls back to control because v7 targets US.
          assertEquals(Seq(if (inRange) 300 else 307, 400), lot.variantComboIds)
          assertEquals(Some(expected), mode(lot, "f_layer"))
        }
        // no variant range of layer 4 covers the user: its control decides
        assertEquals(Some("c4"), mode(lots.head, "f_layer4"))
      }
    }
  }

  @Test def holdoutUsersGetOnlyFeaturesOutsideExperiments(): Unit = {
    // holdoutPercent 100 holds out every user.
    write("hold", view(holdout = 100))
    withFeatures(config("hold")) { features =>
      val lot = features.matchAllFeatures(us).unsafeRunSync()
      assertTrue(lot.isInstanceOf[Holdout])
      assertEquals(Seq(0), lot.variantComboIds)
      // A feature named holdout is on, and f_target, which is in no experiment or layer, stays on.
      // f_exp and f_layer are dropped from the state rather than turned off.
      assertTrue(lot.isOn(fid("holdout")) && lot.isOn(fid("f_target")))
      assertFalse(lot.state.contains(fid("f_exp")) || lot.state.contains(fid("f_layer")))
      // An experiment feature asked for alone yields only the holdout flag.
      assertEquals(Set("holdout"), features.matchFeature(fid("f_exp"), us).unsafeRunSync().state.keySet.map(_.value))
    }
  }

  @Test def findsFeaturesByIdAndTags(): Unit = {
    write("ns", view())
    withFeatures(config("ns")) { features =>
      assertEquals(Some("f_target"), features.findById(fid("f_target")).unsafeRunSync().map(_.id.value))
      assertEquals(None, features.findById(fid("missing")).unsafeRunSync())
      // A feature matches when it carries any of the given tags: fanout finds f_target, and other
      // finds nothing.
      assertEquals(Seq("f_target"), features.findByTags("other", "fanout").unsafeRunSync().map(_.id.value))
      assertTrue(features.findByTags("other").unsafeRunSync().isEmpty)
    }
  }

  @Test def meteredClientRecordsKamonRequestMetrics(): Unit = {
    write("metered", view())
    val reg = new MetricRegistry(Kamon.config(), new Clock.Anchored())
    // The MetricBuilding overload records into a private registry, so only this test's requests
    // count. findById needs only the initial load, and the interval is one hour, so a single GET
    // gives a count of 1 on both the 2xx counter and the latency timer.
    Features.make[IO](config("metered"), new MetricBuilding { def registry(): MetricRegistry = reg }).use(_.findById(fid("f_target"))).unsafeRunSync()
    // snapshot(false) reads the instruments without resetting them.
    val snap = reg.snapshot(false)
    val tags = TagSet.builder().add("method", "GET").add("path", "api_namespace_metered_environment_prod")
    val status = snap.counters.filter(_.name == "sttp_requests_status_count").flatMap(_.instruments)
    assertEquals(List(tags.build().withTag("code", "2xx") -> 1L), status.map(i => i.tags -> i.value).toList)
    val latency = snap.timers.filter(_.name == "sttp_request_latency").flatMap(_.instruments)
    assertEquals(List(tags.build() -> 1L), latency.map(i => i.tags -> i.value.count).toList)
  }

  @Test def indexedAttributesGiveTheSameStates(): Unit = {
    write("ns", view())
    // flag appears in no view attribute and in no context.
    val indexed = Seq(IndexAttr.Simple("country", 16), IndexAttr.Variants("os"), IndexAttr.Interval("age", 0, 100, 10), IndexAttr.Bool("flag"))
    // 3 countries by 3 os values by 4 ages make 36 users. An empty country or os is left out of
    // the context, while age is always set.
    val users = for {
      (country, i) <- List("US", "DE", "").zipWithIndex
      os           <- List("ios", "android", "")
      age          <- List(5.0, 18.0, 40.0, 150.0)
    } yield ctx(s"user-$i-$os-$age", List("country" -> country, "os" -> os, "uid" -> s"$i$os$age").collect { case (k, v) if v.nonEmpty => k -> StringValue(v) } :+
      ("age" -> NumericValue(age)): _*)
    def states(cfg: FeaturesConfig) = withFeatures(cfg) { features =>
      users.map { u =>
        List(features.matchAllFeatures(u), features.matchScope(ScopeId("main"), u), features.matchFeatures(List(fid("f_target"), fid("f_os"), fid("f_adult")), u))
          .map(_.unsafeRunSync().state.map { case (id, s) => id.value -> s.unwrap[Option[Set[Any]]]((v, _) => Some(v.underlying.values.map(_.value).toSet), _ => None) })
      }
    }
    val plain = states(config("ns"))
    // Indexed matching must give exactly the states of unindexed matching, for every user and
    // every match method.
    assertEquals(plain, states(config("ns", indexed = indexed)))
    // fields as wide as a whole half of the hash
    assertEquals(plain, states(config("ns", indexed = Seq(IndexAttr.Simple("country", 64), IndexAttr.Interval("age", 0, 256, 64)))))
    assertTrue(plain.exists(_.head.contains("f_os")) && plain.exists(_.head.contains("f_adult")))
    // ages in the rules' own bins, in the first bin and above the indexed range
    assertTrue(List("f_gt15", "f_gte2", "f_lt8").forall(f => plain.exists(_.head.contains(f))))
  }
}
