/*
 * Records a short voice reply from the microphone into a cache file, publishes the recording's
 * progress through state flows, and sends it as a new row in the messages table. It also resolves
 * a signed playback URL for a message's video. Recording runs in order: startRecording creates the
 * file and recorder and starts a timer, stopRecording releases the recorder and moves to RECORDED
 * or discards, and sendFeedback uploads the file and inserts the row. The recorder, outputFile and
 * timerJob fields are shared mutable state that these methods hand to one another.
 */
package com.landato.coach.voice

import android.content.Context
import android.media.MediaRecorder
import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.landato.shared.model.Message
import com.landato.shared.model.MessageInsert
import com.landato.shared.model.MessageType
import com.landato.shared.supabase.AuthService
import com.landato.shared.supabase.StorageService
import com.landato.shared.supabase.SupabaseManager
import io.github.jan.supabase.postgrest.postgrest
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class VoiceRecordingViewModel(
    private val authService: AuthService,
    private val storageService: StorageService,
    private val supabase: SupabaseManager
) : ViewModel() {

    /**
     * Moves IDLE to RECORDING to RECORDED to SENDING and back to IDLE; a failed send returns to
     * RECORDED, and discardRecording returns to IDLE from any point.
     */
    private val _state = MutableStateFlow(RecordingState.IDLE)
    val state: StateFlow<RecordingState> = _state.asStateFlow()

    /**
     * Whole seconds measured from the wall clock rather than by counting ticks, so late ticks do
     * not add drift; sendFeedback also reads it as the message duration.
     */
    private val _durationSeconds = MutableStateFlow(0)
    val durationSeconds: StateFlow<Int> = _durationSeconds.asStateFlow()

    /**
     * Stays null, or keeps its previous value, whenever loadVideoUrl finds no path or fails.
     */
    private val _videoUrl = MutableStateFlow<String?>(null)
    val videoUrl: StateFlow<String?> = _videoUrl.asStateFlow()

    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var recordingStartTime: Long = 0L
    private var timerJob: Job? = null

    /**
     * Looks the message up by id, and if it has no video path, tries the message it replies to
     * (one hop only); the path found is then signed in the "videos" bucket. Any exception is
     * swallowed.
     */
    fun loadVideoUrl(conversationId: String, messageId: String) {
        viewModelScope.launch {
            try {
                // Try direct lookup first
                val message = supabase.client.postgrest.from("messages")
                    .select {
                        filter { eq("id", messageId) }
                        limit(1)
                    }
                    .decodeList<Message>().firstOrNull()

                var videoStoragePath = message?.videoStoragePath

                if (videoStoragePath == null && message?.replyToMessageId != null) {
                    // Fallback: look up the message this one replies to
                    val replyMessage = supabase.client.postgrest.from("messages")
                        .select {
                            filter { eq("id", message.replyToMessageId!!) }
                            limit(1)
                        }
                        .decodeList<Message>().firstOrNull()
                    videoStoragePath = replyMessage?.videoStoragePath
                }

                if (videoStoragePath == null) return@launch
                _videoUrl.value = storageService.getSignedUrl("videos", videoStoragePath)
            } catch (_: Exception) {
            }
        }
    }

    private val _recordedFileUrl = MutableStateFlow<String?>(null)
    val recordedFileUrl: StateFlow<String?> = _recordedFileUrl.asStateFlow()

    /** Returns false, leaving the state as it was, when the recorder cannot start. */
    fun startRecording(context: Context): Boolean {
        // Each call gets a new file named by timestamp, so a previous file is not overwritten.
        val file = File(context.cacheDir, "voice_${System.currentTimeMillis()}.m4a")
        outputFile = file

        val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            MediaRecorder(context)
        } else {
            @Suppress("DEPRECATION")
            MediaRecorder()
        }

        mediaRecorder.apply {
            setAudioSource(MediaRecorder.AudioSource.MIC)
            setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            setAudioSamplingRate(44100)
            setAudioEncodingBitRate(128000)
            // This 60000 ms limit matches the timer's 60 second cutoff, so the recorder stops
            // capturing even if the timer tick arrives late.
            setMaxDuration(60000)
            setOutputFile(file.absolutePath)
        }
        // If prepare or start throws, the recorder is released and no state flow changes.
        try {
            mediaRecorder.prepare()
            mediaRecorder.start()
        } catch (_: Exception) {
            mediaRecorder.release()
            return false
        }

        recorder = mediaRecorder
        // The start time is taken only after start succeeds, so the elapsed seconds match the
        // audio actually captured.
        recordingStartTime = System.currentTimeMillis()
        _state.value = RecordingState.RECORDING
        _durationSeconds.value = 0
        _recordedFileUrl.value = null

        // Tick once per second and stop automatically at 60 seconds
        timerJob = viewModelScope.launch {
            while (true) {
                delay(1000)
                _durationSeconds.value =
                    ((System.currentTimeMillis() - recordingStartTime) / 1000).toInt()
                if (_durationSeconds.value >= 60) {
                    // stopRecording cancels timerJob, which is this same coroutine, and the break
                    // ends the loop at once.
                    stopRecording()
                    break
                }
            }
        }
        return true
    }

    fun stopRecording() {
        // The timer is cancelled first so a pending tick cannot call stopRecording a second time.
        timerJob?.cancel()
        val captured = try {
            recorder?.stop()
            true
        } catch (_: Exception) {
            false
        }
        recorder?.release()
        recorder = null
        // stop() throws if no audio was captured yet. That file holds no recording, so it is
        // discarded after the release and the state returns to IDLE instead of RECORDED.
        if (!captured) return discardRecording()
        _state.value = RecordingState.RECORDED
        _recordedFileUrl.value = outputFile?.let { "file://${it.absolutePath}" }
    }

    fun discardRecording() {
        outputFile?.delete()
        outputFile = null
        _durationSeconds.value = 0
        _recordedFileUrl.value = null
        _state.value = RecordingState.IDLE
    }

    /**
     * Returns silently if there is no recorded file or no signed-in user. The uploaded file's
     * returned URL is stored as audioStoragePath.
     */
    fun sendFeedback(
        conversationId: String,
        replyToMessageId: String,
        messageType: MessageType
    ) {
        val file = outputFile ?: return
        val senderId = authService.currentUser.value?.id ?: return

        viewModelScope.launch {
            _state.value = RecordingState.SENDING
            try {
                val bytes = file.readBytes()
                val publicUrl = storageService.uploadAudio(bytes, conversationId)
                // This uses the last tick value, so a recording stopped at 7.8 s is sent as 7.0.
                val duration = _durationSeconds.value.toDouble()

                val insert = MessageInsert(
                    id = UUID.randomUUID().toString(),
                    conversationId = conversationId,
                    senderId = senderId,
                    messageType = messageType,
                    audioStoragePath = publicUrl,
                    audioDurationSeconds = duration,
                    replyToMessageId = replyToMessageId
                )

                supabase.client.postgrest
                    .from("messages")
                    .insert(insert)

                // The file is deleted only after the insert succeeds; if any step fails, the state
                // goes back to RECORDED and the file is kept so the send can be tried again.
                file.delete()
                outputFile = null
                _recordedFileUrl.value = null
                _state.value = RecordingState.IDLE
            } catch (e: Exception) {
                e.printStackTrace()
                _state.value = RecordingState.RECORDED
            }
        }
    }

    /**
     * Releases the recorder without calling stop and deletes any unsent file.
     */
    override fun onCleared() {
        timerJob?.cancel()
        recorder?.release()
        outputFile?.delete()
        super.onCleared()
    }
}
