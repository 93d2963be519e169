/*
 * A sealed family of unchecked exceptions, each case class handing its message to
 * RuntimeException.
 */
package io.bidmachine.rollouts.common.models

sealed abstract class RolloutsException(message: String) extends RuntimeException(message)

final case class KeyAlreadyExists(message: String)      extends RolloutsException(message)
/**
 * For example, key "x" yields the message "key x not found".
 */
final case class KeyNotFound(key: String)               extends RolloutsException(s"key $key not found")
final case class ValidationException(message: String)   extends RolloutsException(message)
