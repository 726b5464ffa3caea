/*
 * Serializable credit counts for one player and coach, using snake_case JSON keys.
 */
package com.landato.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only player_id and coach_id are required; missing counts decode as 0 and a missing updated_at as
 * null.
 */
@Serializable
data class CreditBalance(
    @SerialName("player_id") val playerId: String,
    @SerialName("coach_id") val coachId: String,
    @SerialName("credits_remaining") val creditsRemaining: Int = 0,
    @SerialName("credits_used") val creditsUsed: Int = 0,
    @SerialName("updated_at") val updatedAt: String? = null,
)
