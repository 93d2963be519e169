/*
 * Runs a throwaway etcd for tests. start launches it with its output logged into a temp directory,
 * polls that log until etcd is ready, and returns the config for its client port. stop kills the
 * process and removes the directory.
 */
package io.bidmachine.rollouts

import io.bidmachine.rollouts.config.EtcdConfig

import java.net.ServerSocket
import java.nio.file.{Files, Path}
import scala.io.Source
import scala.util.Using

/**
 * A real etcd (the `etcd` binary on PATH) on free loopback ports with a temporary data dir.
 */
final class EtcdServer private (process: Process, dir: Path, val config: EtcdConfig) {
  def stop(): Unit = {
    process.destroy()
    process.waitFor()
    // Reverse order deletes every file before the directory that holds it.
    Files.walk(dir).sorted(java.util.Comparator.reverseOrder()).forEach(p => Files.delete(p))
  }
}

object EtcdServer {
  def start(): EtcdServer = {
    val dir                    = Files.createTempDirectory("etcd")
    val log                    = dir.resolve("etcd.log")
    // Binding port 0 makes the OS pick a free port, and the socket is closed again so etcd can
    // bind that port.
    val List(client, peer)     = List.fill(2)(Using.resource(new ServerSocket(0))(_.getLocalPort))
    val clientUrl              = s"http://127.0.0.1:$client"
    val process = new ProcessBuilder(
      "etcd", "--data-dir", dir.resolve("data").toString, "--listen-client-urls", clientUrl,
      "--advertise-client-urls", clientUrl, "--listen-peer-urls", s"http://127.0.0.1:$peer"
    ).redirectErrorStream(true).redirectOutput(log.toFile).start()
    val deadline = System.currentTimeMillis() + 20000
    def ready    = Using.resource(Source.fromFile(log.toFile))(_.mkString.contains("ready to serve client requests"))
    while (!ready) {
      // Fails with the log content if etcd exits or 20 seconds pass without the ready line.
      if (!process.isAlive || System.currentTimeMillis() > deadline) sys.error(s"etcd did not start: ${Files.readString(log)}")
      Thread.sleep(100)
    }
    new EtcdServer(process, dir, EtcdConfig(s"127.0.0.1:$client"))
  }
}
