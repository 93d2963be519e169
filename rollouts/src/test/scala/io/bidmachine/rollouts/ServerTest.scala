/*
 * Drives the whole HTTP application end to end against a real etcd, with no network listener:
 * GraphQL bodies go straight into app.run. start boots etcd, builds the app environment from its
 * config and creates the http app once for the class. The helpers gql, data and error unwrap the
 * response JSON, so each test reads as a sequence of mutations and queries with their expected
 * results. All tests share one etcd, so each uses its own namespace ids (n1, e1, t1, a1, f1, r1)
 * to keep its keys apart. stop shuts the runtime down and then kills etcd.
 */
package io.bidmachine.rollouts

import io.bidmachine.rollouts.Main.AppTask
import io.bidmachine.rollouts.authentication.AuthConfig
import io.bidmachine.rollouts.config.{AppConfig, DbConfig, EtcdConfig}
import io.circe.Json
import io.circe.parser.parse
import io.circe.syntax._
import org.http4s.{HttpApp, Method, Request, Status}
import org.http4s.circe._
import org.http4s.implicits._
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import zio.interop.catz._
import zio.{Runtime, ZEnv}

/**
 * PER_CLASS lets the non-static BeforeAll and AfterAll methods run once on one shared instance, so
 * the three fields stay set across all tests.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ServerTest {
  private var etcd: EtcdServer                     = _
  private var runtime: Runtime.Managed[Main.AppEnv] = _
  private var app: HttpApp[AppTask]                 = _

  @BeforeAll def start(): Unit = {
    etcd = EtcdServer.start()
    // Main.layer gets the config of the etcd started above, so the app stores everything in that
    // process.
    runtime = Runtime.unsafeFromLayer(ZEnv.live >>> Main.layer(etcd.config))
    // The http app is built once here and reused by every request in the tests.
    app = runtime.unsafeRun(Main.httpApp)
  }

  @AfterAll def stop(): Unit = {
    // The runtime is shut first, so the app's layer is released while its store is still running.
    runtime.shutdown()
    etcd.stop()
  }

  /**
   * Throws on invalid JSON, so a typo in an expected literal fails the test at once.
   */
  private def json(s: String): Json = parse(s).toOption.get

  private def gql(query: String): Json =
    // Posts {"query": ...} to /api/graphql and decodes the whole response body as JSON.
    runtime.unsafeRun(app.run(Request[AppTask](Method.POST, uri"/api/graphql").withEntity(Json.obj("query" -> query.asJson))).flatMap(_.as[Json]))

  /**
   * Throws NoSuchElementException when the response has no data field, which makes a failing
   * mutation stop the test at that step.
   */
  private def data(query: String): Json = gql(query).hcursor.downField("data").focus.get

  /**
   * Takes the message of the first error only.
   */
  private def error(query: String): String = gql(query).hcursor.downField("errors").downArray.get[String]("message").toOption.get

  private def createNamespace(id: String) = data(s"""mutation { createNamespace(namespace: {id: "$id", name: "Name $id"}) }""")

  @Test def namespacesAreCreatedReadListedAndDeletedWithTheirChildren(): Unit = {
    createNamespace("n1")
    createNamespace("n2")
    data("""mutation { createEnvironment(namespaceId: "n1", environment: {id: "prod", name: "Production"}) }""")
    // deleteAndCreateAll replaces the namespace's whole attribute list, here with the single
    // attribute os.
    data("""mutation { deleteAndCreateAll(namespaceId: "n1", attributes: [{id: "os", tpe: String, allowedScopes: []}]) }""")
    data("""mutation { createAudience(namespaceId: "n1", audience: {id: "ios", rules: "os == \"ios\""}) }""")
    // The namespace also lists an everyone audience it was never given, and features is empty
    // because none was created.
    assertEquals(
      json("""{"namespace": {"id": "n1", "name": "Name n1", "environments": [{"id": "prod"}], "features": [],
              "audiences": [{"id": "everyone"}, {"id": "ios"}], "attributes": [{"id": "os"}]}}"""),
      data("""{ namespace(id: "n1") { id name environments { id } features { id } audiences { id } attributes { id } } }""")
    )
    // Other tests create namespaces in the same etcd, so the list is filtered to n1 and n2; the
    // expected order puts the later-created n2 first.
    assertEquals(
      json("""[{"id": "n2", "environments": [], "audiences": [{"id": "everyone"}]},
               {"id": "n1", "environments": [{"id": "prod"}], "audiences": [{"id": "everyone"}, {"id": "ios"}]}]"""),
      data("{ namespaces { id environments { id } audiences { id } } }").hcursor.downField("namespaces").focus.flatMap(_.asArray).get
        .filter(_.hcursor.get[String]("id").exists(Set("n1", "n2"))).asJson
    )
    // A duplicate id is reported with the namespace's etcd key.
    assertEquals("""key "namespace/n1" already exists""", error("""mutation { createNamespace(namespace: {id: "n1", name: "Again"}) }"""))
    data("""mutation { deleteNamespace(id: "n1") }""")
    // A deleted namespace reads as null rather than as an error.
    assertEquals(json("""{"namespace": null}"""), data("""{ namespace(id: "n1") { id } }"""))
    createNamespace("n1")
    // The recreated n1 has no environments or attributes, and only the default everyone audience,
    // so deleting n1 removed its children too.
    assertEquals(json("""{"namespace": {"environments": [], "audiences": [{"id": "everyone"}]}, "attributes": []}"""),
                 data("""{ namespace(id: "n1") { environments { id } audiences { id } } attributes(namespaceId: "n1") { id } }"""))
  }

  @Test def environmentsAreCreatedUpdatedAndDeleted(): Unit = {
    val create = """mutation { createEnvironment(namespaceId: "e1", environment: {id: "prod", name: "Production", color: "red"}) }"""
    data(create)
    // A second create of the same environment reports the existing key.
    assertEquals("""key "namespace/e1/environment/prod" already exists""", error(create))
    // The update omits color, and the read below gives color null, so an update replaces the whole
    // record.
    data("""mutation { updateEnvironment(namespaceId: "e1", environment: {id: "prod", name: "Live"}) }""")
    assertEquals(json("""{"environment": {"id": "prod", "name": "Live", "color": null}}"""),
                 data("""{ environment(namespaceId: "e1", environmentId: "prod") { id name color } }"""))
    // Updating an environment that doesn't exist fails with just its key as the message.
    assertEquals("namespace/e1/environment/dev", error("""mutation { updateEnvironment(namespaceId: "e1", environment: {id: "dev", name: "Dev"}) }"""))
    data("""mutation { deleteEnvironment(namespaceId: "e1", environmentId: "prod") }""")
    assertEquals(json("""{"environments": []}"""), data("""{ environments(namespaceId: "e1") { id } }"""))
  }

  @Test def attributesAreReplacedAsAWhole(): Unit = {
    data("""mutation { deleteAndCreateAll(namespaceId: "t1", attributes: [{id: "os", tpe: String, allowedScopes: []}]) }""")
    // The second call removes os entirely; the numeric allowed values come back as doubles, 18 as
    // 18.0.
    data("""mutation { deleteAndCreateAll(namespaceId: "t1", attributes: [{id: "age", tpe: Numeric, allowedValues: [18, 21.5], allowedScopes: ["s"]}]) }""")
    assertEquals(json("""{"attributes": [{"id": "age", "tpe": "Numeric", "allowedValues": [18.0, 21.5], "allowedScopes": ["s"]}]}"""),
                 data("""{ attributes(namespaceId: "t1") { id tpe allowedValues allowedScopes } }"""))
  }

  @Test def audiencesAreValidatedAgainstTheAttributes(): Unit = {
    data("""mutation { deleteAndCreateAll(namespaceId: "a1", attributes: [{id: "country", tpe: String, allowedValues: ["US", "DE"], allowedScopes: []}]) }""")
    data("""mutation { createAudience(namespaceId: "a1", audience: {id: "us", rules: "country == \"US\""}) }""")
    // A value outside the attribute's allowedValues is rejected when the audience is created.
    assertEquals("""Attribute country value "FR" is not one of ["US", "DE"]""",
                 error("""mutation { createAudience(namespaceId: "a1", audience: {id: "fr", rules: "country == \"FR\""}) }"""))
    // Unparseable rules fail with a parser message that ends with the unparsed text and its
    // offset.
    assertTrue(error("""mutation { updateAudience(namespaceId: "a1", audience: {id: "us", rules: "country =="}) }""").endsWith("found \"country ==\" at 0"))
    data("""mutation { updateAudience(namespaceId: "a1", audience: {id: "us", rules: "country == \"DE\""}) }""")
    assertEquals(json("""{"audience": {"id": "us", "rules": "country == \"DE\""}}"""),
                 data("""{ audience(namespaceId: "a1", audienceId: "us") { id rules } }"""))
    // everyone exists in every namespace, so creating it again fails, it cannot be deleted, and
    // its rules are empty.
    assertEquals("""key "namespace/a1/audience/everyone" already exists""",
                 error("""mutation { createAudience(namespaceId: "a1", audience: {id: "everyone", rules: "country == \"US\""}) }"""))
    assertEquals("Audience everyone cannot be deleted", error("""mutation { deleteAudience(namespaceId: "a1", audienceId: "everyone") }"""))
    data("""mutation { deleteAudience(namespaceId: "a1", audienceId: "us") }""")
    assertEquals(json("""{"audiences": [{"id": "everyone", "rules": ""}]}"""), data("""{ audiences(namespaceId: "a1") { id rules } }"""))
  }

  /**
   * Builds one experiment e in prod for the everyone audience with traffic 10, and one variant per
   * argument, named v0, v1 and so on. None leaves out that variant's traffic; for example,
   * variants(Some(50), None) gives v0 with traffic 50 and v1 with none.
   */
  private def variants(traffic: Option[Int]*) =
    traffic.zipWithIndex.map { case (t, i) => s"""{id: "v$i", name: "V$i", featureStatus: "On", defaults: []${t.fold("")(t => s", traffic: $t")}}""" }
      .mkString(s"""[{id: "e", name: "E", env: "prod", audience: "everyone", traffic: 10, variants: [""", ", ", "]}]")

  /**
   * The feature's only default is limit of IntType; default sets its raw string value, which the
   * server parses.
   */
  private def feature(id: String, rollouts: String = "[]", experiments: String = "[]", default: String = "10") =
    s"""{id: "$id", name: "Name $id", defaults: [{id: "limit", valueType: IntType, value: "$default"}], rollouts: $rollouts, experiments: $experiments}"""

  @Test def featuresAreCreatedUpdatedAndDeletedThroughTheApi(): Unit = {
    def create(feature: String) = s"""mutation { createFeature(namespaceId: "f1", feature: $feature) }"""
    // Reads the traffic of each variant of the feature's first experiment.
    def traffic(featureId: String) =
      data(s"""{ experiments(namespaceId: "f1", featureId: "$featureId") { variants { traffic } } }""").hcursor
        .downField("experiments").downArray.downField("variants").values.get.flatMap(_.hcursor.get[Double]("traffic").toOption).toList
    createNamespace("f1")
    data("""mutation { createEnvironment(namespaceId: "f1", environment: {id: "prod", name: "Production"}) }""")
    // A prod rollout that gives the everyone audience limit 20 at 50% traffic.
    val allocation = """[{env: "prod", defaults: [], allocations: [{audience: "everyone", defaults: [{id: "limit", valueType: IntType, value: "20"}], traffic: 50}]}]"""
    data(create(feature("limits", allocation, variants(None, None))))
    data(create(feature("half", experiments = variants(Some(50), Some(50)))))
    data(create(feature("six", experiments = variants(Seq.fill(6)(None)*))))
    // Variants without traffic get an even split, so two unset variants get 50 each.
    assertEquals(List(50.0, 50.0), traffic("limits"))
    assertEquals(List(50.0, 50.0), traffic("half"))
    assertEquals(6, traffic("six").size)
    // Given traffics must add up to 100, and 30 + 30 is rejected.
    assertEquals("Sum of variants probabilities must be 100.0", error(create(feature("thirty", experiments = variants(Some(30), Some(30))))))
    // Rollouts may only name environments of the namespace, may only override variables declared
    // in the feature defaults, and values are parsed by their valueType.
    assertEquals("No environment with the id: stage", error(create(feature("bad", allocation.replace("prod", "stage")))))
    assertEquals("Variable other should be defined in feature defaults", error(create(feature("bad", allocation.replace("\"limit\", valueType", "\"other\", valueType")))))
    assertEquals("can't parse x to int", error(create(feature("bad", default = "x"))))
    assertEquals("""key "namespace/f1/feature/limits" already exists""", error(create(feature("limits"))))
    // Values come back typed. The features list is newest first: six, half, limits.
    assertEquals(
      json("""{"feature": {"id": "limits", "defaults": [{"id": "limit", "value": {"type": "IntType", "value": 10}}],
               "rollouts": [{"env": "prod", "allocations": [{"audience": "everyone", "traffic": 50.0}]}]},
               "namespace": {"features": [{"id": "six"}, {"id": "half"}, {"id": "limits"}]}}"""),
      data("""{ feature(namespaceId: "f1", featureId: "limits") { id defaults { id value } rollouts { env allocations { audience traffic } } }
              namespace(id: "f1") { features { id } } }""")
    )
    // The update input has rollouts: [], and the read below shows no rollouts, so updateFeature
    // replaces the rollouts. updateExperiments then replaces the experiment list.
    data(s"""mutation { updateFeature(namespaceId: "f1", feature: ${feature("limits").replace("Name limits", "Renamed")}) }""")
    data(s"""mutation { updateExperiments(namespaceId: "f1", featureId: "limits", experiments: ${variants(Some(100))}) }""")
    assertEquals(json("""{"feature": {"name": "Renamed", "rollouts": [], "experiments": [{"id": "e", "variants": [{"id": "v0"}]}]}}"""),
                 data("""{ feature(namespaceId: "f1", featureId: "limits") { name rollouts { env } experiments { id variants { id } } } }"""))
    // Both kinds of update fail on a missing feature, with its key as the message.
    assertEquals("namespace/f1/feature/none", error(s"""mutation { updateFeature(namespaceId: "f1", feature: ${feature("none")}) }"""))
    assertEquals("namespace/f1/feature/none", error("""mutation { updateExperiments(namespaceId: "f1", featureId: "none", experiments: []) }"""))
    data("""mutation { deleteFeature(namespaceId: "f1", featureId: "limits") }""")
    assertEquals(json("""{"features": [{"id": "six"}, {"id": "half"}]}"""), data("""{ features(namespaceId: "f1") { id } }"""))
  }

  /**
   * GET /namespace/<id> answers with a flat JSON view. An unknown id gives 404 and an id with a
   * dot is refused with 400.
   */
  @Test def namespaceRouteAnswersWithTheView(): Unit = {
    createNamespace("r1")
    def get(path: String) = runtime.unsafeRun(app.run(Request[AppTask](Method.GET, uri"/namespace" / path)))
    val ok = get("r1")
    assertEquals(Status.Ok, ok.status)
    assertEquals(json("""{"namespaceId": "r1", "namespaceName": "Name r1", "attributes": [], "environments": [], "features": []}"""),
                 runtime.unsafeRun(ok.as[Json]))
    assertEquals(Status.NotFound, get("missing").status)
    assertEquals(Status.BadRequest, get("r.1").status)
  }

  /**
   * AppConfig.load reads the shipped settings, so this test fails whenever those values change.
   */
  @Test def appConfigReadsTheShippedSettings(): Unit =
    assertEquals(
      AppConfig(DbConfig("jdbc:postgresql://127.0.0.1:5432/rollouts", DbConfig.DataSource("rollouts", "rollouts")), AuthConfig.NoOp,
                EtcdConfig("127.0.0.1:2379"), 8080),
      AppConfig.load
    )
}
