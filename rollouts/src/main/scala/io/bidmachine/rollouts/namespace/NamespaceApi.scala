package io.bidmachine.rollouts.namespace

import caliban.schema.GenericSchema
import io.bidmachine.rollouts.common.models.KeyAlreadyExists
import io.bidmachine.rollouts.common.schema.RefinedSchema
import io.bidmachine.rollouts.namespace.NamespaceService.NamespaceService
import zio.{Has, ZIO}
import zio.query.ZQuery

object NamespaceApi {

  import NamespaceApiArgs._
  import schema._

  case class Queries(
    namespace: NamespaceIdArg => ZQuery[NamespaceService, Nothing, Option[NamespaceView]],
    namespaces: ZQuery[NamespaceService, Nothing, List[NamespaceView]]
  )

  /**
   * Only createNamespace can fail, with KeyAlreadyExists; deletion has no error channel.
   */
  case class Mutations(
    createNamespace: CreateNamespaceArg => ZIO[NamespaceService, KeyAlreadyExists, Unit],
    deleteNamespace: NamespaceIdArg => ZIO[NamespaceService, Nothing, Unit]
  )

  /**
   * Schemas are derived for the Has[NamespaceService.Service] environment; the RefinedSchema mixin
   * supplies schemas for refined argument types.
   */
  object schema extends GenericSchema[Has[NamespaceService.Service]] with RefinedSchema

}
