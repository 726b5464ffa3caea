/*
 * Draws a press-and-hold recording control: a time readout, a round button circled by a countdown
 * arc, and two hint lines, all driven by the state and elapsed seconds the caller passes in. The
 * view keeps no recording state of its own apart from a local pressed flag. Pressing calls
 * onStartRecording, and lifting calls onStopRecording, so the caller must move state and
 * elapsedSeconds forward. In the RECORDED state the view draws nothing, and formatRecordingTime
 * turns the seconds into a minutes:seconds readout.
 */
package com.landato.shared.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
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
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.landato.shared.R

/**
 * maxDuration must use the same unit as elapsedSeconds, because the two are subtracted; a
 * maxDuration of zero or less leaves the arc empty instead of dividing by zero.
 */
@Composable
fun AudioRecorderView(
    maxDuration: Int = 60,
    state: RecordingState,
    elapsedSeconds: Int,
    onStartRecording: () -> Unit,
    onStopRecording: () -> Unit,
    modifier: Modifier = Modifier
) {
    when (state) {
        RecordingState.IDLE, RecordingState.RECORDING -> {
            val isRecording = state == RecordingState.RECORDING
            // Remembered inside this branch, so the flag starts again at false whenever the branch
            // leaves composition, as it does for RECORDED, and then comes back.
            var isPressing by remember { mutableStateOf(false) }

            Column(
                modifier = modifier,
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(
                    formatRecordingTime(elapsedSeconds),
                    style = MaterialTheme.typography.displayMedium,
                    color = if (isRecording) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface
                )

                // The arc shows the share of the maximum duration that is still left
                val remainingSeconds = (maxDuration - elapsedSeconds).coerceAtLeast(0)
                // For example, with maxDuration 60 and elapsedSeconds 15, remaining is 45 and
                // progress is 0.75, so the arc sweeps 270 degrees; at 70 seconds remaining is
                // clamped to 0 and no arc is drawn.
                val arcProgress = if (maxDuration > 0) remainingSeconds.toFloat() / maxDuration.toFloat() else 0f
                val arcBgColor = MaterialTheme.colorScheme.surfaceVariant
                val arcFgColor = if (isRecording) Color.Red else Color.Red.copy(alpha = 0.6f)
                val innerBgColor = if (isRecording) Color.Red else MaterialTheme.colorScheme.primary.copy(alpha = 0.15f)
                val iconColor = if (isRecording) Color.White else MaterialTheme.colorScheme.primary

                Box(contentAlignment = Alignment.Center,
                    modifier = Modifier.size(88.dp).scale(if (isPressing) 1.08f else 1f)
                        .pointerInput(Unit) {
                            // onPress runs on touch down, and tryAwaitRelease suspends until the
                            // pointer lifts or the gesture is cancelled; its boolean result is
                            // ignored here.
                            detectTapGestures(
                                onPress = {
                                    isPressing = true
                                    onStartRecording()
                                    tryAwaitRelease()
                                    isPressing = false
                                    // A release and a cancelled gesture both stop the recording
                                    onStopRecording()
                                }
                            )
                        }

                ) {
                    Canvas(modifier = Modifier.size(88.dp)) {
                        val strokeW = 4.dp.toPx()
                        // The stroke is centred on the arc's path, so the oval is inset by half a
                        // stroke on each side to keep it inside the canvas: an 88dp canvas with a
                        // 4dp stroke gives an 84dp oval at a 2dp offset.
                        val sz = Size(size.width - strokeW, size.height - strokeW)
                        val offset = Offset(strokeW / 2, strokeW / 2)
                        drawArc(color = arcBgColor, startAngle = 0f, sweepAngle = 360f,
                            useCenter = false, topLeft = offset, size = sz,
                            style = Stroke(width = strokeW, cap = StrokeCap.Round))
                        // Starting at -90 degrees puts the arc's start at the top, and a positive
                        // sweep runs clockwise, so the arc shrinks back toward the top as time
                        // runs out.
                        drawArc(color = arcFgColor, startAngle = -90f, sweepAngle = arcProgress * 360f,
                            useCenter = false, topLeft = offset, size = sz,
                            style = Stroke(width = strokeW, cap = StrokeCap.Round))
                        // The radius is (88 - 8 - 8) / 2 = 36dp, while the ring's inner edge sits
                        // at 40dp, which leaves a 4dp gap between the filled circle and the ring.
                        drawCircle(color = innerBgColor, radius = (size.width - strokeW * 2 - 8.dp.toPx()) / 2, center = center)
                    }
                    Icon(Icons.Default.Mic, contentDescription = null, modifier = Modifier.size(28.dp), tint = iconColor)
                }
                // The hint follows the state that is passed in, not the local pressed flag.
                Text(
                    text = if (isRecording) stringResource(R.string.release_to_stop) else stringResource(R.string.hold_to_record),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )

                Text(
                    text = stringResource(R.string.max_duration_format, maxDuration),
                    style = MaterialTheme.typography.labelSmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }
        RecordingState.RECORDED -> {
            /* nothing is shown once a recording exists */
        }
    }
}

internal fun formatRecordingTime(seconds: Int): String {
    val m = seconds / 60
    val s = seconds % 60
    // For example, 75 gives "1:15" and 5 gives "0:05"; minutes are neither padded nor capped, so
    // 3600 gives "60:00".
    return String.format("%d:%02d", m, s)
}
