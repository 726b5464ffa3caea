package com.landato.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A row of the messages table: MessageInsert's wire fields plus the server's created_at and
 * is_deleted. Optional fields default so that any row from the server decodes.
 */
@Serializable
data class Message(
    val id: String,
    @SerialName("conversation_id") val conversationId: String,
    @SerialName("sender_id") val senderId: String,
    @SerialName("message_type") val messageType: MessageType,
    @SerialName("video_storage_path") val videoStoragePath: String? = null,
    @SerialName("video_duration_seconds") val videoDurationSeconds: Double? = null,
    @SerialName("thumbnail_storage_path") val thumbnailStoragePath: String? = null,
    @SerialName("player_notes") val playerNotes: String? = null,
    @SerialName("stroke_focus") val strokeFocus: String? = null,
    @SerialName("audio_storage_path") val audioStoragePath: String? = null,
    @SerialName("audio_duration_seconds") val audioDurationSeconds: Double? = null,
    @SerialName("reply_to_message_id") val replyToMessageId: String? = null,
    @SerialName("follow_up_text") val followUpText: String? = null,
    @SerialName("is_read") val isRead: Boolean = false,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("is_deleted") val isDeleted: Boolean = false,
)
