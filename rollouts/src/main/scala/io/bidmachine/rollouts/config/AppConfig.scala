/*
 * Reads the database, auth, etcd and port settings from the "rollouts" section of the default
 * configuration into one typed value.
 */
package io.bidmachine.rollouts.config

import io.bidmachine.rollouts.authentication.AuthConfig
import pureconfig.ConfigSource
import pureconfig.generic.auto._

case class AppConfig(
    db: DbConfig,
    auth: AuthConfig,
    etcd: EtcdConfig,
    port: Int
)

object AppConfig {

  def load: AppConfig = {
    // Missing or mistyped keys throw an exception here instead of returning an error value.
    ConfigSource.default
      .at("rollouts")
      .loadOrThrow[AppConfig]
  }

}
