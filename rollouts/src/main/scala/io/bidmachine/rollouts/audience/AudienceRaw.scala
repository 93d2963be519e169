package io.bidmachine.rollouts.audience

import io.bidmachine.rollouts.model.AudienceId

// Audience with its rules printed as text
case class AudienceRaw(id: AudienceId, rules: String)
