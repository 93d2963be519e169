/*
 * Builds the response body for a features listing. Each Feature is flattened into an Item, Res
 * wraps the list of items, and a macro-generated jsoniter codec serializes Res.
 */
package io.bidmachine.rollouts.feature

import com.github.plokhotnyuk.jsoniter_scala.core.JsonValueCodec
import io.bidmachine.rollouts.model._

import java.time.Instant

object HttpProtocol {
  import io.bidmachine.rollouts.model.ModelJsoniterCodecs._
  import com.github.plokhotnyuk.jsoniter_scala.macros._

  object FeaturesOverview {
    final case class Item(
        sid: Feature.Sid,
        id: FeatureId,
        name: String,
        description: String,
        scope: Option[ScopeId],
        tags: Set[Tag],
        createdAt: Instant,
        updatedAt: Instant,
        version: Version,
        isActive: Boolean
    )
    object Item {
      /**
       * A missing description becomes "" and missing tags an empty set, so Item holds no Option
       * for these fields; the name is unwrapped to a plain String.
       */
      def apply(feature: Feature): Item =
        Item(
          sid = feature.sid,
          id = feature.id,
          name = feature.name.value,
          description = feature.description.fold("")(_.value),
          scope = feature.scope,
          tags = feature.tags.getOrElse(Set.empty),
          createdAt = feature.createdAt,
          updatedAt = feature.updatedAt,
          version = feature.version,
          isActive = feature.isActive
        )
    }

    case class Res(items: Seq[Item])
    object Res {
      def from(features: Seq[Feature]): Res =
        Res(features.map(Item.apply))
      /**
       * Derived at compile time; it relies on the model-type codecs imported from
       * ModelJsoniterCodecs.
       */
      implicit val FeaturesOverviewResCodec: JsonValueCodec[FeaturesOverview.Res] = JsonCodecMaker.make
    }
  }
}
