/*
 * Groups audiences, environments and features by id, plus a plain attribute list, visible only
 * inside the sdk package; each field defaults to empty.
 */
package io.bidmachine.rollouts.sdk

import io.bidmachine.rollouts.model.{ Audience, AudienceId }
import io.bidmachine.rollouts.model.{ Attribute, Environment }
import io.bidmachine.rollouts.model.{ EnvironmentId, Feature, FeatureId }

private[sdk] case class RolloutsView(
    audiences: Map[AudienceId, Audience] = Map.empty,
    attributes: List[Attribute] = List.empty,
    environments: Map[EnvironmentId, Environment] = Map.empty,
    features: Map[FeatureId, Feature] = Map.empty
)
