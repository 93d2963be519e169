/*
 * Pairs an experiment with the variant currently active in it.
 */
package io.bidmachine.rollouts.sdk.models

final case class ExperimentInfo(experiment: FeatureExperiment,
                                activeVariant: FeatureVariant)
