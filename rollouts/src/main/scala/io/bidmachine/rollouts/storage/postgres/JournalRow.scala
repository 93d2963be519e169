/*
 * Represents one journal entry as an immutable value: an entity's event with its sequence number,
 * type, version, JSON payload, author and timestamp.
 */
package io.bidmachine.rollouts.storage.postgres

import io.circe.Json
import java.time.Instant

/**
 * Omitting ts gives Instant.MIN, the earliest representable instant, rather than the current time.
 */
case class JournalRow(entityType: String,
                      entitySid: Int,
                      seqNr: Long,
                      eventType: String,
                      eventPayload: Json,
                      eventVersion: Int,
                      authoredById: String,
                      authoredByName: String,
                      ts: Instant = Instant.MIN)
