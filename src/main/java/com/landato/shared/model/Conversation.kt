/*
 * Links one player to one coach under an id, with snake_case JSON keys mapped to properties and
 * timestamps kept as strings.
 */
package com.landato.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Both timestamps default to null, so decoding still succeeds when created_at or updated_at is
 * absent.
 */
@Serializable
data class Conversation(
    val id: String,
    @SerialName("player_id") val playerId: String,
    @SerialName("coach_id") val coachId: String,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null
)
