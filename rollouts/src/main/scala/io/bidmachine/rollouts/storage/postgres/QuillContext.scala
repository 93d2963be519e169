package io.bidmachine.rollouts.storage.postgres

import com.zaxxer.hikari.{HikariConfig, HikariDataSource}
import io.bidmachine.rollouts.config.DbConfig
import io.getquill.{PostgresJdbcContext, SnakeCase}

import java.io.Closeable
import javax.sql.DataSource

/**
 * The Postgres Quill context that PgRepo implementations run their queries against.
 */
class QuillContext(dataSource: DataSource with Closeable) extends PostgresJdbcContext(SnakeCase, dataSource)

object QuillContext {

  /**
   * Opens a connection pool on the database that the "rollouts.db" settings name.
   */
  def apply(db: DbConfig): QuillContext = {
    val config = new HikariConfig()
    config.setJdbcUrl(db.jdbcUrl)
    config.setUsername(db.dataSource.user)
    config.setPassword(db.dataSource.password)
    new QuillContext(new HikariDataSource(config))
  }
}
