/*
 * Row that ties a feature to a named experiment or allocation within one namespace and
 * environment, with the kind stored as a string.
 */
package io.bidmachine.rollouts.storage.postgres

import io.bidmachine.rollouts.model.{EnvironmentId, NamespaceId}
import io.bidmachine.rollouts.storage.postgres.FeatureRow.Sid
import io.bidmachine.rollouts.storage.postgres.QuickWinRow.QuickWinType

final case class QuickWinRow(
  namespaceId:   NamespaceId,
  environmentId: EnvironmentId,
  featureSid:    Sid,
  entityType:    QuickWinType,
  entityName:    String
)

object QuickWinRow {
  sealed trait QuickWinType {
    val value: String
  }
  object QuickWinType {
    case object Experiment extends QuickWinType {
      override val value: String = "experiment"
    }
    case object Allocation extends QuickWinType {
      override val value: String = "allocation"
    }
    val values: Set[QuickWinType] = Set(Experiment, Allocation)
    /**
     * Exact, case-sensitive match on the stored string, e.g. "allocation" gives Some(Allocation),
     * while "Allocation" gives None.
     */
    def from(s: String): Option[QuickWinType] = values.find(_.value == s)
  }
}
