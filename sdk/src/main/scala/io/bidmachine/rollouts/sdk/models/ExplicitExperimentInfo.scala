/*
 * Pairs an explicit experiment id with the id of its chosen variant.
 */
package io.bidmachine.rollouts.sdk.models

import io.bidmachine.rollouts.model._

final case class ExplicitExperimentInfo(id: ExplicitExperimentId, variantId: VariantId)
