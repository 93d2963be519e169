/*
 * Stand-in for sttp client3's `async-http-client-backend-cats` module (its object
 * AsyncHttpClientCatsBackend), which is not served here. It holds only what RolloutsClient calls
 * and hands the work to sttp's served cats-effect 3 backend, AsyncHttpClientFs2Backend.
 */
package sttp.client3.asynchttpclient.cats

import cats.effect.Async
import cats.syntax.functor._
import sttp.capabilities.Effect
import sttp.client3.{DelegateSttpBackend, Request, Response, SttpBackend}
import sttp.client3.asynchttpclient.fs2.AsyncHttpClientFs2Backend

object AsyncHttpClientCatsBackend {

  /** A backend on a new async-http-client; close() also releases the Dispatcher it runs on. */
  def apply[F[_]: Async](): F[SttpBackend[F, Any]] =
    AsyncHttpClientFs2Backend.resource[F]().allocated.map { case (backend, release) =>
      new DelegateSttpBackend[F, Any](backend) {
        override def send[T, R >: Any with Effect[F]](request: Request[T, R]): F[Response[T]] =
          backend.send(request)
        override def close(): F[Unit] = release
      }
    }
}
