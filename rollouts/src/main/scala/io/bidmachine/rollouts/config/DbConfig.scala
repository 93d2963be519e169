/*
 * Holds the JDBC URL and data-source credentials loaded through pureconfig, with hints mapping
 * config keys to fields.
 */
package io.bidmachine.rollouts.config

import pureconfig.ConfigFieldMapping
import pureconfig.CamelCase
import pureconfig.generic.ProductHint

case class DbConfig(
    jdbcUrl: String,
    dataSource: DbConfig.DataSource
)

object DbConfig {
  /**
   * Keys match field names exactly, so jdbcUrl reads the key jdbcUrl, not pureconfig's default
   * jdbc-url.
   */
  implicit val Hint: ProductHint[DbConfig] =
    ProductHint[DbConfig](ConfigFieldMapping(CamelCase, CamelCase))

  case class DataSource(
      user: String,
      password: String
  )

  object DataSource {
    implicit val Hint: ProductHint[DataSource] =
      ProductHint[DataSource](ConfigFieldMapping(CamelCase, CamelCase))
  }
}
