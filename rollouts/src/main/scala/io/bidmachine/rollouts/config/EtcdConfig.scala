/*
 * Holds one endpoint string as a configuration value.
 */
package io.bidmachine.rollouts.config

case class EtcdConfig(endpoint: String)
