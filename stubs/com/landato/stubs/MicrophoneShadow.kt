/*
 * STAND-IN for the device's microphone, not a real recorder: under Robolectric, MediaRecorder
 * writes no file, so this shadow (registered in robolectric.properties for the app's runs and
 * tests) writes a short silent AAC-in-MP4 stub to the recorder's output file when it stops.
 */
package com.landato.stubs

import android.media.MediaRecorder
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaRecorder

@Implements(MediaRecorder::class)
class MicrophoneShadow : ShadowMediaRecorder() {
    private var startedAt = 0L

    @Implementation
    override fun start() {
        super.start()
        startedAt = System.currentTimeMillis()
    }

    @Implementation
    override fun stop() {
        super.stop()
        val path = outputPath ?: return
        // An "ftyp M4A" header followed by silence, about 16 KB a second recorded.
        val header = byteArrayOf(0, 0, 0, 0x18) + "ftypM4A ".toByteArray() + ByteArray(12)
        val seconds = ((System.currentTimeMillis() - startedAt) / 1000).coerceAtLeast(1)
        File(path).writeBytes(header + ByteArray((seconds * 16_000).toInt()))
    }
}
