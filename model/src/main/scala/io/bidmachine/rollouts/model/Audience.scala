/*
 * Pairs an audience id with its targeting rules, and supplies a default audience with no rules.
 */
package io.bidmachine.rollouts.model

import eu.timepit.refined.auto._
import io.bidmachine.rollouts.targeting.ast.Rule

case class Audience(id: AudienceId, rules: List[Rule])

object Audience {
  val DefaultAudience: Audience = Audience(AudienceId("everyone"), List.empty)

}
