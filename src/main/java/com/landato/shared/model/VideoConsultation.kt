package com.landato.shared.model

/**
 * Video-consultation model. A consultation = one VIDEO_CLIP message plus:
 *   - the (optional) VOICE_FEEDBACK attached to it via reply_to_message_id
 *   - the follow-up Q&A thread (FOLLOW_UP_QUESTION + optional FOLLOW_UP_ANSWER)
 *
 * Built by grouping one flat message list. Pure/deterministic.
 */
data class VideoConsultation(
    val clip: Message,
    val feedback: Message?,
    val followUps: List<FollowUp>,
) {
    /**
     * Follow-up questions point at this same id through replyToMessageId.
     */
    val id: String get() = clip.id

    data class FollowUp(val question: Message, val answer: Message?)

    val followUpCount: Int get() = followUps.size
    /** Another follow-up can be asked once feedback exists, while under the cap and with no open question. */
    val canAskFollowUp: Boolean get() = feedback != null && followUpCount < 2 && !hasUnansweredFollowUp
    /** The last follow-up question has no answer yet. */
    val hasUnansweredFollowUp: Boolean get() = followUps.isNotEmpty() && followUps.last().answer == null

    companion object {
        /**
         * Groups a raw message list into consultations. Messages are correlated via
         * `reply_to_message_id`; follow-up questions are ordered by creation time.
         * Deleted messages are ignored. Order of [clip] messages follows [messages].
         */
        fun group(messages: List<Message>): List<VideoConsultation> {
            // Deleted replies are dropped first, so a deleted feedback or answer leaves the
            // consultation open again.
            val alive = messages.filterNot { it.isDeleted }
            val clips = alive.filter { it.messageType == MessageType.VIDEO_CLIP }
            return clips.map { clip ->
                val feedback = alive.firstOrNull {
                    // If several feedback messages reply to one clip, the first in list order
                    // wins.
                    it.messageType == MessageType.VOICE_FEEDBACK && it.replyToMessageId == clip.id
                }
                val followUps = alive
                    .filter { it.messageType == MessageType.FOLLOW_UP_QUESTION && it.replyToMessageId == clip.id }
                    .sortedBy { it.createdAt ?: "" }
                    .map { q ->
                        val answer = alive.firstOrNull {
                            it.messageType == MessageType.FOLLOW_UP_ANSWER && it.replyToMessageId == q.id
                        }
                        FollowUp(q, answer)
                    }
                VideoConsultation(clip, feedback, followUps)
            }
        }
    }
}
