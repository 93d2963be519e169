/*
 * Lets repositories expose the shared Quill context for Postgres queries.
 */
package io.bidmachine.rollouts.storage.postgres

import io.bidmachine.rollouts.storage.postgres.QuillContext._

trait PgRepo {
  def quill: QuillContext
}
