/*
 * Wraps the platform VideoView in Compose. The view is created once per URL in the factory, and
 * playback is stopped when the view is released. Playback starts by itself from the prepared
 * listener, so callers never start it.
 */
package com.landato.shared.ui

import android.net.Uri
import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

/**
 * Plays [videoUrl] in the platform VideoView, starting once prepared; with [showControls] a
 * MediaController gives play, pause and seeking.
 */
@Composable
fun VideoPlayerView(
    videoUrl: String,
    modifier: Modifier = Modifier,
    showControls: Boolean = true,
) {
    // The factory is the only place the URI is set, and it runs once per view. Keying on videoUrl
    // makes a new URL build a new VideoView.
    key(videoUrl) {
        AndroidView(
            modifier = modifier,
            factory = { context ->
                VideoView(context).apply {
                    // showControls is read only in the factory, so changing it while the URL stays
                    // the same does not change the view.
                    if (showControls) {
                        setMediaController(MediaController(context).also { it.setAnchorView(this) })
                    }
                    // Registered before setVideoURI, so the listener is already in place when
                    // preparation completes.
                    setOnPreparedListener { start() }
                    setVideoURI(Uri.parse(videoUrl))
                }
            },
            onRelease = { it.stopPlayback() },
        )
    }
}
