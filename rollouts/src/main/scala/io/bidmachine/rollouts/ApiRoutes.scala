/*
 * Serves GET /namespace/<id>, checking the id first, then answering 200 with the namespace as
 * JSON, 404 when the lookup finds nothing, or 400 with the check's error.
 */
package io.bidmachine.rollouts

import cats.effect.Effect
import cats.syntax.flatMap._
import io.bidmachine.rollouts.model.json.all._
import io.bidmachine.rollouts.model.{NamespaceId, NamespaceView}
import io.circe.syntax._
import org.http4s.HttpRoutes
import org.http4s.circe._
import org.http4s.dsl.Http4sDsl

case class ApiRoutes[F[_]: Effect](getNamespace: NamespaceId => F[Option[NamespaceView]]) extends Http4sDsl[F] {

  implicit val namespaceViewDecoder = jsonOf[F, NamespaceView]

  val api = HttpRoutes.of[F] {
    case GET -> Root / "namespace" / id =>
      NamespaceId.safeApply(id) match {
        // The lookup's Option decides the reply: None gives an empty 404.
        case Right(id) => getNamespace(id).flatMap(_.fold(NotFound())(n => Ok(n.asJson)))
        case Left(err) => BadRequest(err)
      }
  }

}
