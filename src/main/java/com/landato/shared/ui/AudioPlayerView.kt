/*
 * Renders one play/pause button over a MediaPlayer, plus a duration label. The first press sets
 * the data source and prepares asynchronously. The prepared listener then marks the player ready
 * and starts it, so later presses only toggle start and pause. The flags and the player are all
 * remembered per audioUrl, so a new URL gets a fresh player, and the old one is released through
 * the DisposableEffect.
 */
package com.landato.shared.ui

import android.media.MediaPlayer
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

/**
 * Plays [audioUrl] with the platform MediaPlayer: a play/pause button and the clip's duration.
 * The player is prepared on the first press and released when the view leaves composition.
 */
@Composable
fun AudioPlayerView(
    audioUrl: String,
    durationSeconds: Double?,
    modifier: Modifier = Modifier,
) {
    // Keyed on audioUrl like the player, so a URL change resets both flags together with the new
    // player instance.
    var isPlaying by remember(audioUrl) { mutableStateOf(false) }
    var isPrepared by remember(audioUrl) { mutableStateOf(false) }
    val player = remember(audioUrl) { MediaPlayer() }
    // The effect is keyed on the player, so this release also runs when audioUrl changes, not only
    // when the view leaves composition.
    DisposableEffect(player) { onDispose { player.release() } }

    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        IconButton(onClick = {
            try {
                // Playing is checked before prepared, so a press while playing pauses. Only a
                // player that is not yet prepared reaches the setup branch.
                when {
                    isPlaying -> { player.pause(); isPlaying = false }
                    isPrepared -> { player.start(); isPlaying = true }
                    else -> {
                        // Setup happens only on this path. Playback starts from the prepared
                        // listener, not from the click itself.
                        player.setDataSource(audioUrl)
                        player.setOnPreparedListener { isPrepared = true; it.start(); isPlaying = true }
                        // Completion only clears isPlaying. isPrepared stays true, so the next
                        // press goes straight to start().
                        player.setOnCompletionListener { isPlaying = false }
                        player.prepareAsync()
                    }
                }
            } catch (_: Exception) {
                // Any exception from the player calls leaves the button showing Play.
                isPlaying = false
            }
        }) {
            Icon(
                if (isPlaying) Icons.Default.Pause else Icons.Default.PlayArrow,
                contentDescription = if (isPlaying) "Pause" else "Play",
            )
        }
        // A null duration passes 0 seconds to formatRecordingTime. toInt truncates, so 12.9 passes
        // 12.
        Text(formatRecordingTime(durationSeconds?.toInt() ?: 0), style = MaterialTheme.typography.bodySmall)
    }
}
