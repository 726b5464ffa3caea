/*
 * Carries a player's rating of a coach, with an optional comment and coach reply, mapped to
 * snake_case JSON keys.
 */
package com.landato.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Input lacking player_id, coach_id or rating fails to decode, while every other field falls back
 * to its default.
 */
@Serializable
data class Review(
    val id: String = "",
    @SerialName("message_id") val messageId: String? = null,
    @SerialName("player_id") val playerId: String,
    @SerialName("coach_id") val coachId: String,
    val rating: Int,
    val comment: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("coach_reply") val coachReply: String? = null,
    @SerialName("coach_reply_at") val coachReplyAt: String? = null,
)
