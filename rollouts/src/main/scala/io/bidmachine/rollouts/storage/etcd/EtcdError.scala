/*
 * Wraps a plain message in a RuntimeException so it can be thrown.
 */
package io.bidmachine.rollouts.storage.etcd

final case class EtcdError(message: String) extends RuntimeException(message)
