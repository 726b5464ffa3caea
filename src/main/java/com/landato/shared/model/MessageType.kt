/*
 * Serializable set of message kinds, each encoded in JSON as its snake_case name rather than the
 * constant name.
 */
package com.landato.shared.model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
enum class MessageType {
    @SerialName("video_clip") VIDEO_CLIP,
    @SerialName("voice_feedback") VOICE_FEEDBACK,
    @SerialName("follow_up_question") FOLLOW_UP_QUESTION,
    @SerialName("follow_up_answer") FOLLOW_UP_ANSWER,
}
