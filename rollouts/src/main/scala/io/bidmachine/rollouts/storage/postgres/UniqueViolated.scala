/*
 * Pattern-match extractor that matches only an SQLException whose SQL state is PostgreSQL's
 * unique-violation code, and yields that exception.
 */
package io.bidmachine.rollouts.storage.postgres

import java.sql.SQLException

import org.postgresql.util.PSQLState

object UniqueViolated {
  def unapply(ex: Exception): Option[SQLException] = ex match {
    case ex: SQLException if ex.getSQLState == PSQLState.UNIQUE_VIOLATION.getState => Some(ex)
    case _ => None
  }
}
