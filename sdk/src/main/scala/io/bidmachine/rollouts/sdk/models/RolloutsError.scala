/*
 * An exception that carries only a message, which is also handed to RuntimeException.
 */
package io.bidmachine.rollouts.sdk.models

final case class RolloutsError(message: String) extends RuntimeException(message)
