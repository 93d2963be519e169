/*
 * Maps experiment lifecycle statuses onto the smaller set of string-valued workflow statuses that
 * the Postgres layer stores, so several lifecycle stages share one stored value.
 */
package io.bidmachine.rollouts.storage.postgres

import enumeratum.values.{StringEnum, StringEnumEntry}
import io.bidmachine.rollouts.experiment.domain.ExperimentLifecycleStatus

sealed abstract class ExperimentWorkflowStatus(override val value: String) extends StringEnumEntry

object ExperimentWorkflowStatus extends StringEnum[ExperimentWorkflowStatus] {
  case object Draft    extends ExperimentWorkflowStatus("draft")
  case object Ready    extends ExperimentWorkflowStatus("ready")
  case object Paused   extends ExperimentWorkflowStatus("paused")
  case object Accepted extends ExperimentWorkflowStatus("accepted")
  case object Rejected extends ExperimentWorkflowStatus("rejected")

  /**
   * findValues gathers the case objects declared above, which lets withValue turn a stored string
   * such as "paused" back into its case object.
   */
  override val values: IndexedSeq[ExperimentWorkflowStatus] = findValues

  def fromLifecycleStatus(status: ExperimentLifecycleStatus): ExperimentWorkflowStatus =
    status match {
      case ExperimentLifecycleStatus.Draft                       => Draft
      // Scheduled, Running and Analysis all become Ready, so the exact lifecycle stage cannot be
      // recovered from the stored value alone.
      case ExperimentLifecycleStatus.Scheduled |
          ExperimentLifecycleStatus.Running |
          ExperimentLifecycleStatus.Analysis                     => Ready
      case ExperimentLifecycleStatus.Paused                      => Paused
      case ExperimentLifecycleStatus.Accepted                    => Accepted
      case ExperimentLifecycleStatus.Rejected                    => Rejected
    }
}
