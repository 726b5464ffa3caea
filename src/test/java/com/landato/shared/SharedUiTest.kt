/*
 * Renders shared composables on their own with createComposeRule and checks them by text, content
 * description and touch callbacks. The recorder test keeps its state in mutableStateOf so that the
 * callbacks and the test code can both change it and recompose the view. The other test puts
 * avatars, relative times and a follow-up thread in one Column and checks the text each of them
 * produces.
 */
package com.landato.shared

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.foundation.layout.Column
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performTouchInput
import com.landato.shared.model.Message
import com.landato.shared.model.MessageType
import com.landato.shared.model.VideoConsultation
import com.landato.shared.ui.AudioRecorderView
import com.landato.shared.ui.AvatarView
import com.landato.shared.ui.FollowUpThreadView
import com.landato.shared.ui.RecordingState
import com.landato.shared.ui.RelativeTimeText
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedUiTest {
    @get:Rule
    val ui = createComposeRule()

    @Test
    fun recorderReportsPressAndReleaseAndShowsTime() {
        // The callbacks move the state forward as a real caller would: start sets RECORDING and
        // stop sets RECORDED.
        var state by mutableStateOf(RecordingState.IDLE)
        var elapsed by mutableStateOf(0)
        val events = mutableListOf<String>()
        ui.setContent {
            AudioRecorderView(state = state, elapsedSeconds = elapsed, modifier = Modifier.testTag("recorder"),
                onStartRecording = { events += "start"; state = RecordingState.RECORDING },
                onStopRecording = { events += "stop"; state = RecordingState.RECORDED })
        }
        ui.onNodeWithText("0:00").assertExists()
        ui.onNodeWithText("Hold to record").assertExists()
        ui.onNodeWithText("Max 60 seconds").assertExists()
        // The mic's position comes from its label's node, and presses are aimed relative to it.
        val mic = ui.onNodeWithText("Hold to record").fetchSemanticsNode().boundsInRoot
        ui.onNodeWithTag("recorder").performTouchInput {
            // Touch positions are relative to the recorder node, so its left and top are
            // subtracted; the press lands 60 px above the label's top.
            down(androidx.compose.ui.geometry.Offset(mic.center.x - left, mic.top - top - 60f))
            // Setting elapsed while the press is held must show 65 s as 1:05, minutes and
            // two-digit seconds, even past the 60 s limit on screen.
            elapsed = 65
        }
        ui.onNodeWithText("1:05").assertExists()
        ui.onNodeWithText("Release to stop").assertExists()
        ui.onNodeWithTag("recorder").performTouchInput { up() }
        ui.waitForIdle()
        assertEquals(listOf("start", "stop"), events)
        // Once the recording is done, the time display is gone.
        ui.onNodeWithText("1:05").assertDoesNotExist()

        // A press that slides off the button is cancelled, and it stops the recording too.
        state = RecordingState.IDLE
        ui.onNodeWithTag("recorder").performTouchInput {
            down(androidx.compose.ui.geometry.Offset(mic.center.x - left, mic.top - top - 60f))
            // Sliding 300 px down moves the pointer off the button before release.
            moveBy(androidx.compose.ui.geometry.Offset(0f, 300f))
            up()
        }
        ui.waitForIdle()
        // The slide-off press still counts as one start and one stop.
        assertEquals(listOf("start", "stop", "start", "stop"), events)
    }

    @Test
    fun avatarTimeAndThreadTexts() {
        val now = Instant.now()
        fun q(id: String) = Message(id, "c", "p", MessageType.FOLLOW_UP_QUESTION, followUpText = "Question $id")
        ui.setContent {
            Column {
                // With an image URL, the avatar is found by the name as its content description.
                AvatarView("http://127.0.0.1:9/a.jpg", "Dana")
                // With no image, the avatar shows the name's first letter in upper case, M here;
                // with neither a URL nor a name it shows a question mark.
                AvatarView(null, "maria")
                AvatarView("", null)
                // Offsets from now: 30 s reads as just now, while 5 min, 3 h and 2 d each read as
                // the whole unit followed by ago.
                RelativeTimeText(now.minusSeconds(30).toString())
                RelativeTimeText(now.minusSeconds(5 * 60).toString())
                RelativeTimeText(now.minusSeconds(3 * 3600).toString())
                RelativeTimeText(now.minusSeconds(2 * 86400).toString())
                RelativeTimeText("2026-01-01T10:00:00")
                // The first question has an answer and the second has none, so the thread shows
                // the answer text and an awaiting label.
                FollowUpThreadView(listOf(
                    VideoConsultation.FollowUp(q("1"), Message("a", "c", "k", MessageType.FOLLOW_UP_ANSWER, followUpText = "Turn earlier")),
                    VideoConsultation.FollowUp(q("2"), null),
                ))
            }
        }
        ui.onNodeWithContentDescription("Dana").assertExists()
        ui.onNodeWithText("M").assertExists()
        ui.onNodeWithText("?").assertExists()
        listOf("5 min ago", "3 h ago", "2 d ago").forEach { ui.onNodeWithText(it).assertExists() }
        // A date-time with no zone reads as "just now", like other dates that give no instant.
        ui.onAllNodesWithText("just now").assertCountEquals(2)
        // Follow-ups are numbered from 1, so the second one shows as Follow-up 2.
        ui.onNodeWithText("Follow-up 2").assertExists()
        ui.onNodeWithText("Turn earlier").assertExists()
        ui.onNodeWithText("Awaiting reply").assertExists()
    }
}
