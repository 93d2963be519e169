/*
 * Groups a namespace's id, name, attributes, features, experiment views and environments into one
 * immutable value; layers and holdout share are optional.
 */
package io.bidmachine.rollouts.sdk.api

import io.bidmachine.rollouts.model.{Attribute, Environment, ExperimentView, Feature, NamespaceId}

/**
 * namespaceName follows defaulted fields but has no default, so callers must always pass it, by
 * name when skipping earlier defaults.
 */
case class NamespaceViewRes(
  namespaceId:    NamespaceId,
  attributes:     List[Attribute],
  features:       List[Feature],
  experiments:    List[ExperimentView],
  layers:         Option[Vector[Layer]] = None,
  holdoutPercent: Option[Double]        = None,
  namespaceName:  String,
  environments:   List[Environment]     = Nil)
