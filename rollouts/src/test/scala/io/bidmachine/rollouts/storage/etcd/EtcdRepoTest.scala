/*
 * Runs the etcd-backed repository against a real etcd, started once for the class, through a
 * runtime built from Main.etcdRepo. run returns the raw Exit so that tests can inspect failures
 * and defects, while value unwraps a success. Each test writes under its own key prefix, since all
 * of them share one store.
 */
package io.bidmachine.rollouts.storage.etcd

import io.bidmachine.rollouts.common.models.KeyAlreadyExists
import io.bidmachine.rollouts.{EtcdServer, Main}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import zio.{Runtime, ZIO}

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EtcdRepoTest {
  private var etcd: EtcdServer                               = _
  private var runtime: Runtime.Managed[EtcdRepo.EtcdRepo] = _

  @BeforeAll def start(): Unit = {
    etcd = EtcdServer.start()
    runtime = Runtime.unsafeFromLayer(Main.etcdRepo(etcd.config))
  }

  @AfterAll def stop(): Unit = {
    runtime.shutdown()
    etcd.stop()
  }

  private def run[E, A](f: EtcdRepo.Repo => ZIO[Any, E, A]) = runtime.unsafeRunSync(ZIO.service[EtcdRepo.Repo].flatMap(f))
  /**
   * Throws if the effect failed or died.
   */
  private def value[A](f: EtcdRepo.Repo => ZIO[Any, Nothing, A]): A = run(f).toEither.toOption.get

  @Test def putThenGet(): Unit = {
    value(_.put("get/a", List("x", "y")))
    assertEquals(Some(List("x", "y")), value(_.get[List[String]]("get/a")))
    assertEquals(None, value(_.get[List[String]]("get/b")))
  }

  @Test def rangesReturnNewestFirstAndOnlyTheirPrefix(): Unit = {
    List("range/a/1" -> 1, "range/a/2" -> 2, "range/ab/3" -> 3, "range/a" -> 4).foreach { case (k, v) => value(_.put(k, v)) }
    // range/ab/3 and the bare key range/a lie outside the prefix range/a/. Results come newest
    // first, so 2 comes before 1.
    assertEquals(List(2, 1), value(_.getRange[Int]("range/a/")))
    List("mask/a" -> 1, "mask/a/child" -> 2, "mask/b" -> 3).foreach { case (k, v) => value(_.put(k, v)) }
    // The regex allows one segment after mask/, so mask/a/child is left out.
    assertEquals(List(3, 1), value(_.getRangeWithMask[Int]("mask/", "^mask\\/[\\w-]+$")))
  }

  @Test def putIfNotExistsKeepsAnExistingKey(): Unit = {
    assertFalse(value(_.keyExist("once")))
    assertTrue(run(_.putIfNotExists("once", 1)).succeeded)
    assertTrue(value(_.keyExist("once")))
    // The second put fails with KeyAlreadyExists and the first value stays.
    assertEquals(Left(KeyAlreadyExists("key \"once\" already exists")), run(_.putIfNotExists("once", 2).either).toEither.toOption.get)
    assertEquals(Some(1), value(_.get[Int]("once")))
    // of concurrent calls with the same new key only one writes
    (1 to 5).foreach { round =>
      // In each round 20 parallel writers race on a fresh key, and exactly one may succeed.
      val results = value(repo => ZIO.foreachPar((1 to 20).toList)(i => repo.putIfNotExists(s"race/$round", i).either))
      assertEquals(1, results.count(_.isRight))
    }
  }

  @Test def deletesRemoveExactlyWhatTheyName(): Unit = {
    List("del/a", "del/a/1", "del/a/2", "del/ab").foreach(k => value(_.put(k, k)))
    // Removes del/a/1 and del/a/2, but not del/a or del/ab.
    value(_.deleteAllWithPrefix("del/a/"))
    assertEquals(List("del/ab", "del/a"), value(_.getRange[String]("del/")))
    value(_.delete("del/a"))
    assertEquals(List("del/ab"), value(_.getRange[String]("del/")))
  }

  @Test def undecodableValueIsADefect(): Unit = {
    value(_.put("bad", "text"))
    // Reading text as Int makes get die with EtcdError instead of failing with a typed error.
    val died = run(_.get[Int]("bad")).fold(_.dieOption, _ => None)
    assertTrue(died.exists(_.isInstanceOf[EtcdError]), died.toString)
  }
}
