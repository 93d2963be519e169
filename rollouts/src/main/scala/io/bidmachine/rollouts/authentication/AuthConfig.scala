/*
 * Authentication settings: either Live, with issuer, audience and legacy token, or NoOp, which has
 * none.
 */
package io.bidmachine.rollouts.authentication

sealed trait AuthConfig

object AuthConfig {
  final case class Live(issuer: String, audience: String, legacyToken: String) extends AuthConfig
  case object NoOp                                                             extends AuthConfig
}
