/*
 * Immutable experiment record within a namespace and environment, holding lifecycle status, setup
 * and a version counter.
 */
package io.bidmachine.rollouts.experiment.domain

import io.bidmachine.rollouts.model.{EnvironmentId, ExplicitExperimentId, NamespaceId, Version}

final case class Experiment(
  namespaceId:   NamespaceId,
  environmentId: EnvironmentId,
  experimentId:  ExplicitExperimentId,
  name:          ExperimentName,
  owner:         Owner,
  status:        ExperimentLifecycleStatus,
  setup:         ExperimentSetup,
  version:       Version
) {
  /**
   * Returns a copy with only the version advanced via Version.increment, leaving this instance
   * unchanged.
   */
  def incrementVersion: Experiment = copy(version = version.increment)
}
