/*
 * Shows a screen for recording a voice reply of at most 60 seconds to a message, with that
 * message's video above a hold-to-record mic button. The view model owns four flows (recording
 * state, elapsed seconds, video URL and recorded file URL); the screen only collects them and
 * calls startRecording, stopRecording, discardRecording and sendFeedback. The state value picks
 * the controls: IDLE and RECORDING share the countdown ring and mic, RECORDED shows a preview with
 * discard and send, and SENDING shows a spinner. Microphone permission is asked for on entry, and
 * onSent fires once a send returns the state to IDLE.
 */
package com.landato.coach.voice

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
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
import androidx.compose.material.icons.Icons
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.landato.coach.R
import com.landato.shared.R as SharedR
import com.landato.shared.model.MessageType
import com.landato.shared.ui.AudioPlayerView
import com.landato.shared.ui.VideoPlayerView
import org.koin.compose.viewmodel.koinViewModel

/**
 * conversationId and replyToMessageId are used twice: to load the video on entry and to address
 * the sent feedback. onBack is only wired to the close icon, while onSent is driven by the state
 * effect below.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun VoiceRecordingScreen(
    conversationId: String,
    replyToMessageId: String,
    onSent: () -> Unit,
    onBack: () -> Unit,
    viewModel: VoiceRecordingViewModel = koinViewModel()
) {
    val context = LocalContext.current
    val state by viewModel.state.collectAsState()
    val duration by viewModel.durationSeconds.collectAsState()
    val videoUrl by viewModel.videoUrl.collectAsState()
    val recordedFileUrl by viewModel.recordedFileUrl.collectAsState()
    // Only the permission launcher's callback sets this, so until the dialog answers, or if it is
    // denied, presses on the mic are ignored.
    var permissionGranted by remember { mutableStateOf(false) }
    val permissionLauncher =
        rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            permissionGranted = granted
        }
    // Remembers that a send was in flight, so a later IDLE can be told apart from the IDLE reached
    // by discarding or at first load.
    var wasSending by remember { mutableStateOf(false) }

    // The Unit key makes this run once when the screen enters composition: the permission dialog
    // and the video lookup start together, and neither waits for the other.
    LaunchedEffect(Unit) {
        permissionLauncher.launch(android.Manifest.permission.RECORD_AUDIO)
        viewModel.loadVideoUrl(conversationId, replyToMessageId)
    }

    // Once a send has started, returning to IDLE means it finished
    LaunchedEffect(state) {
        if (state == RecordingState.SENDING) {
            wasSending = true
        } else if (state == RecordingState.RECORDED) {
            wasSending = false
        }
        // The flag is set by SENDING and cleared when a failed send returns to RECORDED. So
        // discarding from RECORDED back to IDLE does not call onSent, but the IDLE after a send
        // that went through does.
        if (wasSending && state == RecordingState.IDLE) {
            onSent()
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = {},
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(
                            painter = painterResource(SharedR.drawable.ic_close),
                            contentDescription = "Close"
                        )
                    }
                }
            )
        }
    ) { padding ->
        Column(modifier = Modifier.fillMaxSize().padding(padding)) {
            // Video player (top half)
            if (videoUrl != null) {
                // A delegated state property cannot be smart-cast, so the null check above is
                // repeated with !!. The 0.4 and 0.6 weights split the column height between video
                // and controls.
                VideoPlayerView(
                    videoUrl = videoUrl!!,
                    modifier = Modifier.fillMaxWidth().weight(0.4f),
                    showControls = true
                )
            } else {
                // Keeps the controls in the same lower 60% slot while there is no video URL.
                Spacer(Modifier.weight(0.4f))
            }

            // Recording controls (bottom half)
            Column(
                modifier = Modifier.weight(0.6f).fillMaxWidth().padding(32.dp),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                when (state) {
                    RecordingState.IDLE, RecordingState.RECORDING -> {
                        val isRecording = state == RecordingState.RECORDING
                        // Remembered inside this branch, so the press flag starts fresh each time
                        // the state comes back to IDLE or RECORDING from another branch.
                        var isPressing by remember { mutableStateOf(false) }
                        // The ring counts down from full. At 15 seconds, remaining is 45, progress
                        // is 0.75 and the sweep is 270 degrees; at 60 or more it clamps to 0 and
                        // the ring is empty.
                        val remaining = (60 - duration).coerceAtLeast(0)
                        val progress = remaining / 60f
                        val trackColor = MaterialTheme.colorScheme.surfaceVariant
                        val ringColor = if (isRecording) Color.Red else Color.Red.copy(alpha = 0.6f)
                        val bgColor = if (isRecording) Color.Red else MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
                        val iconColor = if (isRecording) Color.White else MaterialTheme.colorScheme.primary

                        Text(
                            formatDuration(duration),
                            style = MaterialTheme.typography.displayMedium,
                            color = if (isRecording) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
                        )
                        Spacer(Modifier.height(32.dp))
                        Box(
                            modifier = Modifier
                                .size(88.dp)
                                .scale(if (isPressing) 1.08f else 1f)
                                .pointerInput(Unit) {
                                    detectTapGestures(
                                        onPress = {
                                            if (permissionGranted) {
                                                isPressing = true
                                                // If recording did not start, the press does not
                                                // wait for release and falls straight through to the
                                                // reset below.
                                                val started = viewModel.startRecording(context)
                                                if (started) {
                                                    // Returns on release or when the gesture is
                                                    // cancelled; in both cases the lines after it clear
                                                    // the press flag and call stopRecording.
                                                    tryAwaitRelease()
                                                }
                                                isPressing = false
                                                viewModel.stopRecording()
                                            }
                                        }
                                    )
                                },
                            contentAlignment = Alignment.Center
                        ) {
                            // Progress ring background + fill
                            Canvas(modifier = Modifier.size(88.dp)) {
                                // Each arc is inset by half the stroke and shrunk by a full stroke
                                // so the stroke stays inside the canvas: with 88dp and a 4dp
                                // stroke the arc box is 84dp at a 2dp offset. The inner circle's
                                // radius is (88 - 8 - 8) / 2 = 36dp, leaving a gap inside the
                                // ring.
                                val strokeWidth = 4.dp.toPx()
                                val arcSize = Size(size.width - strokeWidth, size.height - strokeWidth)
                                drawArc(color = trackColor, startAngle = 0f, sweepAngle = 360f, useCenter = false,
                                    topLeft = Offset(strokeWidth / 2, strokeWidth / 2),
                                    size = arcSize, style = Stroke(width = strokeWidth, cap = StrokeCap.Round))
                                // Starts at -90 degrees, the top of the circle, and sweeps
                                // clockwise by the share of time left.
                                drawArc(color = ringColor, startAngle = -90f, sweepAngle = progress * 360f, useCenter = false,
                                    topLeft = Offset(strokeWidth / 2, strokeWidth / 2),
                                    size = arcSize, style = Stroke(width = strokeWidth, cap = StrokeCap.Round))
                                // Inner fill
                                drawCircle(color = bgColor, radius = (size.width - strokeWidth * 2 - 8.dp.toPx()) / 2,
                                    center = center)
                            }
                            // Mic icon — changes color when recording
                            Icon(
                                imageVector = Icons.Default.Mic,
                                contentDescription = null,
                                modifier = Modifier.size(28.dp),
                                tint = iconColor
                            )
                        }
                        Spacer(Modifier.height(12.dp))
                        Text(
                            text = if (isRecording) stringResource(SharedR.string.release_to_stop) else stringResource(SharedR.string.hold_to_record),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall
                        )
                        // The 60 shown here is written separately from the 60 used for the ring
                        // above, so the two must be changed together.
                        Text(
                            text = stringResource(SharedR.string.max_duration_format, 60),
                            style = MaterialTheme.typography.labelSmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }

                    RecordingState.RECORDED -> {
                        Text(stringResource(R.string.preview_feedback), style = MaterialTheme.typography.titleMedium)
                        Spacer(Modifier.height(16.dp))

                        // Without a file URL the player is left out, but the discard and send
                        // buttons still appear. The elapsed seconds are handed to the player as
                        // the clip length.
                        if (recordedFileUrl != null) {
                            AudioPlayerView(
                                audioUrl = recordedFileUrl!!,
                                durationSeconds = duration.toDouble()
                            )
                        }

                        Spacer(Modifier.height(32.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(16.dp), verticalAlignment = Alignment.CenterVertically) {
                            // Discarding hands the state back to the view model; the wasSending
                            // flag stays false, so the resulting IDLE does not call onSent.
                            OutlinedButton(onClick = { viewModel.discardRecording() }) { Text(stringResource(R.string.discard)) }
                            // Always sends as VOICE_FEEDBACK for the message being replied to.
                            // Once the state turns to SENDING, the effect above tracks it through
                            // to IDLE or back to RECORDED.
                            Button(onClick = { viewModel.sendFeedback(conversationId, replyToMessageId, MessageType.VOICE_FEEDBACK) }) { Text(stringResource(R.string.send_feedback)) }
                        }
                    }

                    RecordingState.SENDING -> {
                        // No cancel control is offered here, so the screen waits for the view
                        // model to leave SENDING.
                        CircularProgressIndicator()
                        Spacer(Modifier.height(16.dp))
                        Text(stringResource(R.string.sending))
                    }
                }
            }
        }
    }
}

/**
 * Splits whole seconds into minutes and zero-padded seconds: 75 gives "1:15" and 5 gives "0:05".
 */
private fun formatDuration(seconds: Int): String {
    val m = seconds / 60; val s = seconds % 60
    return "%d:%02d".format(m, s)
}
