/*
 * Pairs a feature id and status with its variables, kept in a Vector.
 */
package io.bidmachine.rollouts.sdk.api

import io.bidmachine.rollouts.model.{FeatureId, FeatureStatus, Variable}

final case class VariantFeature(id: FeatureId, status: FeatureStatus, variables: Vector[Variable])
