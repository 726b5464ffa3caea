/*
 * Checks VideoConsultation.group, which the tests expect to turn a flat message list into one
 * entry per clip that is not deleted, holding its feedback, its ordered follow-ups and the rules
 * for asking another follow-up.
 */
package com.landato.shared

import com.landato.shared.model.Message
import com.landato.shared.model.MessageType
import com.landato.shared.model.VideoConsultation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class VideoConsultationTest {
    /**
     * Every message gets the same second and third constructor arguments, so each case varies only
     * the id, type, reply target, timestamp and deleted flag.
     */
    private fun msg(id: String, type: MessageType, replyTo: String? = null, at: String? = null, deleted: Boolean = false) =
        Message(id, "c1", "s", type, replyToMessageId = replyTo, createdAt = at, isDeleted = deleted)

    @Test
    fun groupsRepliesUnderTheirClip() {
        val messages = listOf(
            msg("v2", MessageType.VIDEO_CLIP),
            msg("v1", MessageType.VIDEO_CLIP),
            msg("f1", MessageType.VOICE_FEEDBACK, "v1"),
            msg("f1b", MessageType.VOICE_FEEDBACK, "v1"),
            msg("q2", MessageType.FOLLOW_UP_QUESTION, "v1", "2026-01-02"),
            msg("q1", MessageType.FOLLOW_UP_QUESTION, "v1", "2026-01-01"),
            msg("a1", MessageType.FOLLOW_UP_ANSWER, "q1"),
            msg("fd", MessageType.VOICE_FEEDBACK, "v2", deleted = true),
            msg("vd", MessageType.VIDEO_CLIP, deleted = true),
        )
        val groups = VideoConsultation.group(messages)
        // The clips keep their input order, so v2 comes before v1, and the deleted clip vd gives
        // no group.
        assertEquals(listOf("v2", "v1"), groups.map { it.id })
        // The only feedback on v2 is deleted, so it has none, while v1 has two feedbacks and the
        // first one listed, f1, is expected.
        assertNull(groups[0].feedback)
        assertEquals("f1", groups[1].feedback?.id)
        // The follow-ups are sorted by timestamp, so q1 comes first even though q2 is listed
        // first, and a1 is joined to q1 through its reply target.
        assertEquals(listOf("q1", "q2"), groups[1].followUps.map { it.question.id })
        assertEquals("a1", groups[1].followUps[0].answer?.id)
        assertNull(groups[1].followUps[1].answer)
    }

    @Test
    fun followUpRules() {
        fun consult(vararg extra: Message) = VideoConsultation.group(listOf(msg("v", MessageType.VIDEO_CLIP)) + extra).single()
        val feedback = msg("f", MessageType.VOICE_FEEDBACK, "v")
        // Without feedback, no follow-up may be asked.
        assertFalse(consult().canAskFollowUp)
        assertTrue(consult(feedback).canAskFollowUp)

        val open = consult(feedback, msg("q1", MessageType.FOLLOW_UP_QUESTION, "v", "1"))
        // An unanswered question blocks a second one until it gets an answer.
        assertTrue(open.hasUnansweredFollowUp)
        assertFalse(open.canAskFollowUp)

        val answered = consult(feedback, msg("q1", MessageType.FOLLOW_UP_QUESTION, "v", "1"), msg("a1", MessageType.FOLLOW_UP_ANSWER, "q1"))
        assertFalse(answered.hasUnansweredFollowUp)
        assertTrue(answered.canAskFollowUp)

        val capped = consult(
            feedback, msg("q1", MessageType.FOLLOW_UP_QUESTION, "v", "1"), msg("a1", MessageType.FOLLOW_UP_ANSWER, "q1"),
            msg("q2", MessageType.FOLLOW_UP_QUESTION, "v", "2"), msg("a2", MessageType.FOLLOW_UP_ANSWER, "q2"),
        )
        // Two answered follow-ups reach the limit these tests expect, so a third is refused.
        assertEquals(2, capped.followUpCount)
        assertFalse(capped.canAskFollowUp)
    }
}
