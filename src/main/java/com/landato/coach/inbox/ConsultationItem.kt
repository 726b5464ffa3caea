/*
 * Draws one consultation card in the conversation list. The caller passes the list and an index,
 * along with URL maps keyed by storage path that are filled elsewhere. A path without an entry
 * gives a placeholder thumbnail or no audio player. The buttons only pass ids to the callbacks and
 * leave navigation to the caller.
 */
package com.landato.coach.inbox

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.unit.dp
import coil3.compose.AsyncImage
import com.landato.shared.model.VideoConsultation
import com.landato.shared.ui.AudioPlayerView
import com.landato.shared.ui.FollowUpThreadView

/**
 * One consultation of a conversation: the clip's thumbnail, the player's notes and stroke focus,
 * the coach's voice feedback (or a button to record it) and the follow-up thread, with a reply
 * button while the last follow-up is unanswered. URLs are looked up by storage path.
 */
@Composable
internal fun ConsultationItem(
    consultations: List<VideoConsultation>,
    index: Int,
    onReplyWithVideo: (String, String) -> Unit,
    conversationId: String,
    onReplyWithTextRecording: (String, String) -> Unit,
    thumbnailUrls: Map<String, String>,
    audioUrls: Map<String, String>,
) {
    // index must lie within consultations or the lookup throws; CoachConversationScreenContent
    // passes indices of the same list snapshot it hands over.
    val consultation = consultations[index]
    val clip = consultation.clip
    Card(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Null when the clip has no thumbnail path or its URL is not in the map yet. Both
            // cases show the placeholder, which uses the same 180dp modifier, so the card keeps
            // its height when the URL arrives.
            val thumbnailUrl = clip.thumbnailStoragePath?.let { thumbnailUrls[it] }
            val thumbModifier = Modifier.fillMaxWidth().height(180.dp).clip(RoundedCornerShape(8.dp))
            if (thumbnailUrl != null) {
                AsyncImage(model = thumbnailUrl, contentDescription = "Clip thumbnail", modifier = thumbModifier, contentScale = ContentScale.Crop)
            } else {
                Box(thumbModifier.background(MaterialTheme.colorScheme.surfaceVariant), contentAlignment = Alignment.Center) {
                    Icon(Icons.Default.Videocam, contentDescription = "Video clip")
                }
            }
            clip.strokeFocus?.let { Text("Focus: $it", style = MaterialTheme.typography.labelLarge) }
            clip.playerNotes?.let { Text(it, style = MaterialTheme.typography.bodyMedium) }

            val feedback = consultation.feedback
            // With feedback present the record button is gone; the heading still shows when the
            // audio URL is missing, just with no player under it.
            if (feedback != null) {
                Text("Voice feedback", style = MaterialTheme.typography.titleSmall)
                feedback.audioStoragePath?.let { audioUrls[it] }?.let { url ->
                    AudioPlayerView(audioUrl = url, durationSeconds = feedback.audioDurationSeconds)
                }
            } else {
                // The second argument is the clip's id, not the consultation's.
                Button(onClick = { onReplyWithVideo(conversationId, clip.id) }) { Text("Record Feedback") }
            }

            // Follow-up audio resolves through the same audioUrls map, so its storage paths need
            // entries there too.
            FollowUpThreadView(followUps = consultation.followUps, resolveAudioUrl = { audioUrls[it] })
            if (consultation.hasUnansweredFollowUp) {
                // The reply targets the question of the last follow-up, by its id.
                OutlinedButton(onClick = { onReplyWithTextRecording(conversationId, consultation.followUps.last().question.id) }) {
                    Text("Reply to Follow-up")
                }
            }
        }
    }
}
