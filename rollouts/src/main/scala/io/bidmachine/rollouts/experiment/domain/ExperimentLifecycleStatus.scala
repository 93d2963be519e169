/*
 * Defines the seven experiment lifecycle stages as a closed enumeration, each tied to a lowercase
 * string that enumeratum's lookups match against.
 */
package io.bidmachine.rollouts.experiment.domain

import enumeratum.values._

// Stages of an experiment's lifecycle, keyed by their string value.
sealed abstract class ExperimentLifecycleStatus(val value: String) extends StringEnumEntry

object ExperimentLifecycleStatus extends StringEnum[ExperimentLifecycleStatus] {
  case object Draft     extends ExperimentLifecycleStatus("draft")
  case object Scheduled extends ExperimentLifecycleStatus("scheduled")
  case object Running   extends ExperimentLifecycleStatus("running")
  case object Paused    extends ExperimentLifecycleStatus("paused")
  case object Analysis  extends ExperimentLifecycleStatus("analysis")
  case object Accepted  extends ExperimentLifecycleStatus("accepted")
  case object Rejected  extends ExperimentLifecycleStatus("rejected")

  /**
   * The findValues macro gathers the case objects above in declaration order and fails compilation
   * on duplicate strings, so adding a stage only needs a new case object.
   */
  val values: IndexedSeq[ExperimentLifecycleStatus] = findValues
}
