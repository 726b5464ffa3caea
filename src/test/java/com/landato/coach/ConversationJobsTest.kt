package com.landato.coach

import android.Manifest
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import com.landato.shared.cache.MessageCacheService
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A phone-sized screen, so the recorder's controls sit clear of the video above them. */
@Config(qualifiers = "w411dp-h891dp")
@RunWith(RobolectricTestRunner::class)
class ConversationJobsTest : StandInTest() {
    /**
     * Created through appRule, which installs the main-thread override before MainActivity
     * launches.
     */
    @get:Rule
    val app = appRule()

    /**
     * A getter, so the lazily started shared server is first touched when a test runs.
     */
    private val server get() = StandIn.server
    /**
     * The current test's prefix, put into every seeded id. For example, "voice" gives voice-conv
     * and voice-clip2.
     */
    private lateinit var p: String

    /**
     * Seeds a coach, a player and a conversation with two clips, then opens it from the inbox and
     * waits for the feedback's player, which arrives last and pushes the cards below it down.
     */
    private fun openConversation(prefix: String, vararg payments: Pair<String, String>) {
        p = prefix
        val coachId = seedCoach("$p.coach@example.com", "Coach $p")
        server.insert("profiles", StandIn.row("id" to "$p-player", "display_name" to "Player $p", "role" to "player"))
        server.insert("conversations", StandIn.row("id" to "$p-conv", "player_id" to "$p-player", "coach_id" to coachId))
        // Every message gets the conversation id, the unread flag and its timestamp. The extra
        // pairs add the columns for its type.
        fun message(id: String, type: String, sender: String, at: String, vararg extra: Pair<String, Any?>) =
            server.insert("messages", StandIn.row("id" to "$p-$id", "conversation_id" to "$p-conv", "sender_id" to sender,
                "message_type" to type, "created_at" to at, "is_read" to false, *extra))
        // clip1 gets feedback (fb1) and a follow-up (q1) that reply to it, while clip2 gets
        // neither. So clip2 is the card that still offers Record Feedback.
        message("clip1", "video_clip", "$p-player", "2026-01-01T10:00:00Z", "player_notes" to "Forehand feels late",
            "stroke_focus" to "forehand", "video_storage_path" to "$p-conv/clip1.mp4")
        message("fb1", "voice_feedback", coachId, "2026-01-01T11:00:00Z", "reply_to_message_id" to "$p-clip1",
            "audio_storage_path" to "$p-conv/fb1.m4a", "audio_duration_seconds" to 12.0)
        message("q1", "follow_up_question", "$p-player", "2026-01-01T12:00:00Z", "reply_to_message_id" to "$p-clip1",
            "follow_up_text" to "Should I turn earlier?")
        message("clip2", "video_clip", "$p-player", "2026-01-02T10:00:00Z", "player_notes" to "Serve toss drifts",
            "video_storage_path" to "$p-conv/clip2.mp4")
        // Only fb1's audio and clip2's video get stored objects. clip1's path has no object behind
        // it.
        server.putObject("audio", "$p-conv/fb1.m4a", ByteArray(64), "audio/mp4")
        server.putObject("videos", "$p-conv/clip2.mp4", ByteArray(64), "video/mp4")
        // Payment i gets 5+i credits and an amount of 50+i. So the first pair is 5 credits for
        // 50.00 and the second is 6 credits for 51.00, which the banner test matches on.
        payments.forEachIndexed { i, (id, at) ->
            server.insert("payments", StandIn.row("id" to id, "player_id" to "$p-player", "coach_id" to coachId,
                "credits_purchased" to 5 + i, "amount" to 50.0 + i, "currency" to "CNY", "status" to "pending", "created_at" to at))
        }
        // Granted up front, because no permission dialog can be answered in this test.
        shadowOf(app.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        app.submitCredentials("$p.coach@example.com", "secret123", "Sign In")
        app.waitForText("Player $p")
        app.onNodeWithText("Player $p").performClick()
        app.waitForText("Forehand feels late")
        // The Play description appears once the feedback's audio player is composed. Waiting for
        // it keeps later scrolls and taps off cards that are still moving.
        app.waitUntil(10_000) { app.onAllNodesWithContentDescription("Play").fetchSemanticsNodes().isNotEmpty() }
    }

    private fun scrollTo(text: String) {
        // Scrolls the one scrollable container until a node containing the text is shown. It
        // throws if no node matches.
        app.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text, substring = true))
    }

    /** Presses the microphone above the hold-to-record label for a second and a half, then lets go. */
    private fun holdMic() {
        app.waitForText("Hold to record")
        val label = app.onNodeWithText("Hold to record").fetchSemanticsNode().boundsInRoot
        // The touch lands this many pixels above the label's top edge, converted from dp with the
        // test's density.
        val lift = with(app.density) { (12 + 44).dp.toPx() }
        app.onRoot().performTouchInput {
            down(Offset(label.center.x, label.top - lift))
            // Holding for 1.5 seconds of event time makes this a press-and-hold rather than a tap.
            advanceEventTime(1_500)
            up()
        }
    }

    /**
     * single throws unless exactly one stored message has this id.
     */
    private fun row(id: String) = server.rows("messages").single { it["id"] == JsonPrimitive(id) }

    @Test
    fun consultationsShowClipsFeedbackAndFollowUps() {
        openConversation("show")
        app.onNodeWithText("Focus: forehand").assertExists()
        app.onNodeWithText("Voice feedback").assertExists()
        // q1 is further down, so it is scrolled to before the asserts. It has no answer yet, hence
        // "Awaiting reply".
        scrollTo("Should I turn earlier?")
        app.onNodeWithText("Awaiting reply").assertExists()
        app.onNodeWithText("Reply to Follow-up").assertExists()
        scrollTo("Serve toss drifts")
        // clip2 has no feedback, so its card offers Record Feedback.
        app.onNodeWithText("Record Feedback").assertExists()
    }

    @Test
    fun paymentBannerConfirmsAndRejects() {
        // Two pending payments. The first banner expected is the newer one, 51.00 CNY for 6
        // credits.
        openConversation("pay", "pay-old" to "2026-01-01T00:00:00Z", "pay-new" to "2026-01-03T00:00:00Z")
        app.waitForText("51.00 CNY for 6 credits")
        app.onNodeWithText("Confirm").performClick()
        // Waiting for the banner to disappear before reading the server, so the confirm request
        // has finished.
        app.waitUntil(10_000) { app.onAllNodesWithText("sent a payment", substring = true).fetchSemanticsNodes().isEmpty() }
        val status = { id: String -> server.rows("payments").single { it["id"] == JsonPrimitive(id) }["status"] }
        assertEquals(JsonPrimitive("confirmed"), status("pay-new"))

        // After the activity is recreated, the banner shows pay-old, the payment still pending.
        app.activityRule.scenario.recreate()
        app.waitForText("50.00 CNY for 5 credits")
        app.onNodeWithText("Reject").performClick()
        // The rejection is checked on the server row, polling until its status changes.
        app.waitUntil(10_000) { status("pay-old") == JsonPrimitive("rejected") }
    }

    @Test
    fun voiceFeedbackIsRecordedSentAndShown() {
        openConversation("voice")
        scrollTo("Record Feedback")
        app.onNodeWithText("Record Feedback").performClick()
        holdMic()
        app.waitForText("Preview your feedback")
        app.onNodeWithText("Send Feedback").performClick()
        app.waitForText("Forehand feels late")
        // The new feedback must reply to clip2. single fails if no such row, or more than one, was
        // stored.
        val feedback = server.rows("messages").single {
            it["message_type"] == JsonPrimitive("voice_feedback") && it["reply_to_message_id"] == JsonPrimitive("voice-clip2")
        }
        val path = (feedback["audio_storage_path"] as JsonPrimitive).content
        // The stored audio path sits under the conversation's folder.
        assertTrue(path, path.startsWith("voice-conv/"))
        scrollTo("Serve toss drifts")
        // Once clip2 has feedback, its Record Feedback button goes away.
        app.waitUntil(10_000) { app.onAllNodesWithText("Record Feedback").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun discardAfterAFailedSendStaysOnTheRecorder() {
        openConversation("retry")
        scrollTo("Record Feedback")
        app.onNodeWithText("Record Feedback").performClick()
        holdMic()
        app.waitForText("Preview your feedback")
        // With the server down, the send fails and the screen must stay on the preview. Discard
        // must then return to the hold-to-record state.
        StandIn.offline {
            app.onNodeWithText("Send Feedback").performClick()
            app.waitForText("Preview your feedback")
            app.onNodeWithText("Discard").performClick()
            app.waitForText("Hold to record")
        }
    }

    @Test
    fun followUpQuestionIsAnswered() {
        openConversation("follow")
        scrollTo("Reply to Follow-up")
        app.onNodeWithText("Reply to Follow-up").performClick()
        app.waitForText("Should I turn earlier?")
        holdMic()
        app.waitForText("Preview your reply")
        app.onNodeWithText("Send Reply").performClick()
        app.waitForText("Forehand feels late")
        // single also checks that exactly one answer row replying to q1 was inserted.
        server.rows("messages").single {
            it["message_type"] == JsonPrimitive("follow_up_answer") && it["reply_to_message_id"] == JsonPrimitive("follow-q1")
        }
        scrollTo("Should I turn earlier?")
        app.waitForText("Coach reply")
        // An answered follow-up no longer offers a reply button.
        app.onNodeWithText("Reply to Follow-up").assertDoesNotExist()
    }

    @Test
    fun openingMarksOnlyThePlayersMessagesRead() {
        openConversation("read")
        // Polls on clip1, then reads q1 once, expecting both player messages to be marked
        // together. fb1 was sent by the coach and must stay unread.
        app.waitUntil(10_000) { row("read-clip1")["is_read"] == JsonPrimitive(true) }
        assertEquals(JsonPrimitive(true), row("read-q1")["is_read"])
        assertEquals(JsonPrimitive(false), row("read-fb1")["is_read"])
    }

    @Test
    fun messageInsertedElsewhereAppearsLive() {
        openConversation("live")
        server.insert("messages", StandIn.row("id" to "live-clip3", "conversation_id" to "live-conv", "sender_id" to "live-player",
            "message_type" to "video_clip", "player_notes" to "Backhand slice question", "created_at" to "2026-01-03T10:00:00Z"))
        // scrollTo throws while no node has the text, so retrying it until it succeeds acts as the
        // wait.
        app.waitUntil(15_000) {
            runCatching { scrollTo("Backhand slice question") }.isSuccess
        }
        // The message must also be in the app's cache, read through the Koin-provided
        // MessageCacheService. The !! fails the test if the conversation has no cache entry.
        val cached = get<MessageCacheService>(MessageCacheService::class.java).cachedMessages("live-conv")!!
        assertTrue(cached.any { it.id == "live-clip3" })
    }
}
