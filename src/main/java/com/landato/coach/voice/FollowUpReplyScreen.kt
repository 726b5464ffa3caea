/*
 * Builds a Compose screen that loads one row from the messages table by id and shows its text, or
 * a signed link to its audio, above push-to-talk recording controls. Recording, preview, discard
 * and send all go through VoiceRecordingViewModel. The view model's state flow picks which block
 * the body draws: the hold button for IDLE and RECORDING, a preview with retake and send for
 * RECORDED, and a spinner for SENDING. A local flag remembers that a send was seen, so onSent runs
 * when the state falls back to IDLE. Microphone permission is requested once on entry, and each
 * press checks the answer before it starts a recording.
 */
package com.landato.coach.voice

import android.Manifest
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.landato.coach.R
import com.landato.shared.R as SharedR
import com.landato.shared.model.Message
import com.landato.shared.model.MessageType
import com.landato.shared.supabase.StorageService
import com.landato.shared.supabase.SupabaseManager
import com.landato.shared.ui.AudioPlayerView
import io.github.jan.supabase.postgrest.postgrest
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * Lets the coach record a reply to a player's follow-up question (max 60 s).
 * The reply is sent as FOLLOW_UP_ANSWER. Shows the question (text or audio)
 * at the top so the coach knows what they're answering.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun FollowUpReplyScreen(
    conversationId: String,
    questionId: String,
    onSent: () -> Unit,
    onCancel: () -> Unit,
    viewModel: VoiceRecordingViewModel = koinViewModel(),
) {
    // These three values are collected from the view model's flows, and each new emission
    // recomposes the screen.
    val state by viewModel.state.collectAsState()
    val duration by viewModel.durationSeconds.collectAsState()
    val playbackUrl by viewModel.recordedFileUrl.collectAsState()
    val context = LocalContext.current
    // Starts false and is only changed by the permission launcher's callback, so presses made
    // before that callback runs show a toast instead of recording.
    var hasPermission by remember { mutableStateOf(false) }

    // Only the LaunchedEffect keyed on state writes this, and remember keeps it across
    // recompositions.
    var wasSending by remember { mutableStateOf(false) }

    // The question being answered, loaded read-only for context.
    val supabaseManager: SupabaseManager = koinInject()
    val storageService: StorageService = koinInject()
    // Both values stay null until the fetch below finishes, and they stay null for good if it
    // throws or finds no row.
    var question by remember { mutableStateOf<Message?>(null) }
    var questionUrl by remember { mutableStateOf<String?>(null) }

    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> hasPermission = granted }

    // The Unit key runs this once when the screen enters composition, not on each recomposition.
    LaunchedEffect(Unit) {
        permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    // Keyed on questionId, so a different id reruns the fetch. The network calls run on
    // Dispatchers.IO rather than the main thread.
    LaunchedEffect(questionId) {
        withContext(Dispatchers.IO) {
            try {
                // decodeSingleOrNull gives null when no row matches, which leaves the question
                // header empty under its title.
                question = supabaseManager.client.postgrest
                    .from("messages")
                    .select {
                        filter { eq("id", questionId) }
                        limit(1)
                    }
                    .decodeSingleOrNull<Message>()
                // A signed URL from the "audio" bucket is requested only when the message has an
                // audio path, so a text-only question makes one network call.
                question?.audioStoragePath?.let { path ->
                    questionUrl = storageService.getSignedUrl("audio", path)
                }
            } catch (_: Exception) {
                // Shows without the question text.
            }
        }
    }

    // Calls onSent once the state returns to IDLE after having been SENDING.
    LaunchedEffect(state) {
        // wasSending is remembered across reruns. onSent fires only for a SENDING → IDLE
        // transition, not when a discard takes RECORDED back to IDLE, after a failed send too.
        if (state == RecordingState.SENDING) wasSending = true
        if (state == RecordingState.RECORDED) wasSending = false
        // The effect reruns only when state changes, so onSent is called once for each SENDING to
        // IDLE transition, not on every recomposition.
        if (wasSending && state == RecordingState.IDLE) onSent()
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(stringResource(R.string.back)) },
                navigationIcon = {
                    IconButton(onClick = onCancel) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                    }
                },
            )
        },
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // --- The question being answered ---
            Text(
                text = stringResource(R.string.players_question),
                style = MaterialTheme.typography.titleSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(8.dp))
            // Copying the delegated state into a local val lets the null check smart-cast q.
            val q = question
            if (q != null) {
                val followUpText = q.followUpText
                // Text takes priority: when followUpText is set, the audio player is never shown,
                // even if questionUrl was loaded.
                if (followUpText != null) {
                    Text(
                        text = followUpText,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                MaterialTheme.colorScheme.primary.copy(alpha = 0.08f),
                                RoundedCornerShape(12.dp),
                            )
                            .padding(16.dp),
                    )
                } else if (questionUrl != null) {
                    // The else-if just above checked questionUrl for null in this same
                    // composition, which is what the !! relies on.
                    AudioPlayerView(audioUrl = questionUrl!!, durationSeconds = q.audioDurationSeconds)
                }
            }

            Spacer(Modifier.height(32.dp))

            // --- Recording controls ---
            when (state) {
                // IDLE and RECORDING share one layout so the button stays in place when recording
                // starts; isRecording only changes colours and the hint text.
                RecordingState.IDLE, RecordingState.RECORDING -> {
                    val isRecording = state == RecordingState.RECORDING
                    // This 60-second value drives only the progress ring and the max-duration
                    // label; the view model's own limit is not read here.
                    val maxDur = 60
                    // This is remembered inside the branch, so leaving it for RECORDED drops the
                    // value and it starts false again on the next visit.
                    var isPressing by remember { mutableStateOf(false) }

                    Text(
                        text = formatFollowUpDuration(duration),
                        style = MaterialTheme.typography.displayMedium,
                        color = if (isRecording) MaterialTheme.colorScheme.error
                        else MaterialTheme.colorScheme.onSurface,
                    )
                    Spacer(Modifier.height(24.dp))

                    Box(
                        modifier = Modifier
                            .size(88.dp)
                            .scale(if (isPressing) 1.08f else 1.0f)
                            .pointerInput(Unit) {
                                detectTapGestures(
                                    onPress = {
                                        isPressing = true
                                        if (!hasPermission) {
                                            Toast.makeText(context, "Microphone permission needed.", Toast.LENGTH_SHORT).show()
                                            isPressing = false
                                        } else {
                                            // Recording starts on press. tryAwaitRelease suspends
                                            // until the finger lifts or the gesture is cancelled,
                                            // and in both cases stopRecording runs next, so a
                                            // cancelled press still ends the recording.
                                            viewModel.startRecording(context)
                                            tryAwaitRelease()
                                            isPressing = false
                                            viewModel.stopRecording()
                                        }
                                    }
                                )
                            },
                        contentAlignment = Alignment.Center,
                    ) {
                        // The ring shows time left, not time used. For example, duration 15 gives
                        // remaining 45, progress 0.75 and a 270-degree sweep; at 60 or more it
                        // clamps to 0 and the ring is empty.
                        val remaining = (maxDur - duration).coerceAtLeast(0)
                        val progress = remaining / maxDur.toFloat()
                        val trackColor = MaterialTheme.colorScheme.surfaceVariant
                        val progressColor = if (isRecording) Color.Red else Color.Red.copy(alpha = 0.6f)
                        val circleColor = if (isRecording) Color.Red
                            else MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
                        val iconColor = if (isRecording) Color.White else MaterialTheme.colorScheme.primary

                        Canvas(modifier = Modifier.size(88.dp)) {
                            val strokeWidth = 4.dp.toPx()
                            // The arc is inset by half the stroke width on each side, so the
                            // stroke's outer edge stays inside the 88 dp canvas.
                            val arcSize = Size(size.width - strokeWidth, size.height - strokeWidth)
                            val topLeft = Offset(strokeWidth / 2, strokeWidth / 2)
                            drawArc(
                                color = trackColor, startAngle = 0f, sweepAngle = 360f, useCenter = false,
                                topLeft = topLeft, size = arcSize,
                                style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
                            )
                            // A start angle of -90 degrees puts the arc's start at the top, and a
                            // positive sweep draws it clockwise, so the progress arc shrinks
                            // toward 12 o'clock as time runs out.
                            drawArc(
                                color = progressColor, startAngle = -90f, sweepAngle = progress * 360f,
                                useCenter = false, topLeft = topLeft, size = arcSize,
                                style = Stroke(width = strokeWidth, cap = StrokeCap.Round),
                            )
                            // The radius leaves a gap between the ring and the fill: with 88 dp, a
                            // 4 dp stroke and 8 dp spacing, it is (88 - 8 - 8) / 2 = 36 dp.
                            drawCircle(
                                color = circleColor,
                                radius = (size.width - strokeWidth * 2 - 8.dp.toPx()) / 2,
                                center = center,
                            )
                        }
                        Icon(
                            imageVector = Icons.Default.Mic,
                            contentDescription = null,
                            tint = iconColor,
                            modifier = Modifier.size(28.dp),
                        )
                    }

                    Spacer(Modifier.height(12.dp))
                    // The hint switches with isRecording, telling the user to hold while idle and
                    // to release while recording.
                    Text(
                        text = stringResource(
                            if (isRecording) SharedR.string.release_to_stop else SharedR.string.hold_to_record
                        ),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                    Text(
                        text = stringResource(SharedR.string.max_duration_format, maxDur),
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }

                RecordingState.RECORDED -> {
                    Text(
                        text = stringResource(R.string.preview_your_reply),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    Spacer(Modifier.height(16.dp))
                    if (playbackUrl != null) {
                        // The preview shows the duration counted during recording, converted to
                        // Double for the player's parameter.
                        AudioPlayerView(audioUrl = playbackUrl!!, durationSeconds = duration.toDouble())
                    }
                    Spacer(Modifier.height(32.dp))
                    Row(
                        horizontalArrangement = Arrangement.spacedBy(16.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // discardRecording leads back to IDLE, and because wasSending was cleared
                        // on entering RECORDED, that IDLE does not trigger onSent.
                        OutlinedButton(onClick = { viewModel.discardRecording() }) {
                            Text(stringResource(R.string.retake))
                        }
                        // sendFeedback gets the conversation, the question id and
                        // FOLLOW_UP_ANSWER; this screen then follows only the state moving to
                        // SENDING and back to IDLE.
                        Button(onClick = {
                            viewModel.sendFeedback(conversationId, questionId, MessageType.FOLLOW_UP_ANSWER)
                        }) {
                            Text(stringResource(R.string.send_reply))
                        }
                    }
                }

                RecordingState.SENDING -> {
                    // SENDING shows no action buttons, so the screen offers no second send while
                    // one is in progress; the back arrow in the top bar still calls onCancel.
                    CircularProgressIndicator()
                    Spacer(Modifier.height(16.dp))
                    Text(stringResource(R.string.sending))
                }
            }
        }
    }
}

/**
 * Formats seconds as minutes and zero-padded seconds, for example 75 becomes "1:15" and 5 becomes
 * "0:05".
 */
private fun formatFollowUpDuration(seconds: Int): String {
    val m = seconds / 60
    val s = seconds % 60
    return "%d:%02d".format(m, s)
}
