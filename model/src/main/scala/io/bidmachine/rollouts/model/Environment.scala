/*
 * Holds an environment's id, name and an optional color string.
 */
package io.bidmachine.rollouts.model

import cats.syntax.all._

case class Environment(id: EnvironmentId, name: EnvironmentName, color: Option[String])
