/*
 * Row of a user's sid, okta id, email, name and created and updated instants, with no domain
 * mapping.
 */
package io.bidmachine.rollouts.storage.postgres

import java.time.Instant

case class UserRow(sid: Int,
                   oktaId: String,
                   email: String,
                   name: String,
                   createdAt: Instant,
                   updatedAt: Instant)
