/*
 * Stand-in for the HTTP API that the SDK's RolloutsClient reads and this repository's server does
 * not serve: GET {path}/namespace/{ns}/environment/{env}?active_features_only=true with
 * `Authorization: Basic <token>`. It answers 200 with the NamespaceViewRes JSON kept in
 * <folder>/<ns>/<env>.json (read on each request, so a changed file shows up), 204 where there is
 * none, 401 without a Basic token (or with another one than the expected token, when one is given).
 * The file is served as kept: it should hold the view with active features only.
 *
 * Usage: ApiServer <folder> <port> [token]
 */
package rollouts.stubs

import com.sun.net.httpserver.{HttpExchange, HttpServer}

import java.net.InetSocketAddress
import java.nio.file.{Files, Path, Paths}

object ApiServer {

  private val ViewPath = ".*/namespace/([^/]+)/environment/([^/]+)/?".r

  def start(folder: Path, port: Int, token: Option[String] = None): HttpServer = {
    val server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
    server.createContext("/", (ex: HttpExchange) => try answer(ex, folder, token) finally ex.close())
    server.start()
    server
  }

  private def answer(ex: HttpExchange, folder: Path, token: Option[String]): Unit = {
    val auth = Option(ex.getRequestHeaders.getFirst("Authorization")).getOrElse("")
    val authorized = auth.startsWith("Basic ") && token.forall(_ == auth.stripPrefix("Basic ").trim)
    (ex.getRequestMethod, ex.getRequestURI.getPath) match {
      case _ if !authorized => ex.sendResponseHeaders(401, -1)
      case ("GET", ViewPath(ns, env)) =>
        val file = folder.resolve(ns).resolve(s"$env.json")
        val body = if (Files.isRegularFile(file)) Some(Files.readAllBytes(file)) else None
        body match {
          case Some(bytes) =>
            ex.getResponseHeaders.set("Content-Type", "application/json")
            ex.sendResponseHeaders(200, bytes.length.toLong)
            ex.getResponseBody.write(bytes)
          case None => ex.sendResponseHeaders(204, -1)
        }
      case _ => ex.sendResponseHeaders(404, -1)
    }
  }

  def main(args: Array[String]): Unit = args match {
    case Array(folder, port, token @ _*) =>
      val server = start(Paths.get(folder), port.toInt, token.headOption)
      println(s"API stand-in serving ${Paths.get(folder).toAbsolutePath} on http://127.0.0.1:${server.getAddress.getPort}")
    case _ =>
      System.err.println("usage: ApiServer <folder> <port> [token]")
      sys.exit(2)
  }
}
