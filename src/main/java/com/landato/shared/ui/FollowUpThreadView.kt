/*
 * Draws a read-only Compose thread from a caller-supplied list of follow-ups and keeps no state of
 * its own, so every recomposition rebuilds it from the list. Each item is drawn in order: a
 * numbered label, the question's text and voice note, then either the coach's answer or a waiting
 * marker. Storage paths become players only when `showAudio` is on and `resolveAudioUrl` returns a
 * non-null URL. Blank strings count as missing throughout, so they never produce an empty bubble
 * or player.
 */
package com.landato.shared.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.QuestionAnswer
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.landato.shared.R
import com.landato.shared.model.VideoConsultation

/**
 * Read-only view of the follow-up Q+A thread for a single consult.
 *
 * Layout: vertical stack, one section per follow-up.
 *   - Q: question text + optional voice-note player
 *   - Coach reply header
 *   - Coach audio (if any) or transcript (if any)
 *   - If there is no answer yet → awaiting-reply indicator
 *
 * Voice-note players are only shown when [showAudio] is true. The
 * [resolveAudioUrl] callback converts a storage path into a playable URL;
 * without it no player is shown.
 */
@Composable
fun FollowUpThreadView(
    followUps: List<VideoConsultation.FollowUp>,
    modifier: Modifier = Modifier,
    showAudio: Boolean = true,
    resolveAudioUrl: ((path: String) -> String?)? = null,
) {
    // Follow-ups are 8dp apart, while parts within one follow-up are 4dp apart. An empty list
    // draws an empty column with no placeholder message.
    Column(modifier = modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // The label comes from the item's position in the list, not from any field of the
        // follow-up, so reordering the list renumbers the thread.
        followUps.forEachIndexed { index, followUp ->
            Column(
                modifier = Modifier.padding(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // Follow-up label
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The content description is null because the icon is decorative; the label
                    // text next to it carries the meaning for accessibility services.
                    Icon(
                        imageVector = Icons.Default.QuestionAnswer,
                        contentDescription = null,
                        modifier = Modifier.size(14.dp),
                        tint = Color(0xFF2196F3),
                    )
                    // This 4dp gap between icon and label is repeated in each header row below, so
                    // the three rows line up.
                    Spacer(Modifier.width(4.dp))
                    // The string resource is a format string that takes the 1-based number; the
                    // third item in the list passes 3.
                    Text(
                        text = stringResource(R.string.follow_up_number, index + 1),
                        color = Color(0xFF2196F3),
                        fontWeight = FontWeight.SemiBold,
                        style = MaterialTheme.typography.labelMedium,
                    )
                }

                // Question text
                followUp.question.followUpText?.takeIf { it.isNotBlank() }?.let { text ->
                    Text(
                        text = text,
                        modifier = Modifier
                            .fillMaxWidth()
                            .background(
                                Color(0xFF2196F3).copy(alpha = 0.08f),
                                RoundedCornerShape(8.dp),
                            )
                            .padding(12.dp),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }

                // Question voice note
                if (showAudio) {
                    // A null or blank path skips the player entirely, and so does a missing
                    // resolver or a resolver returning null. Question text and question audio are
                    // independent, so both can appear together.
                    followUp.question.audioStoragePath?.takeIf { it.isNotBlank() }?.let { path ->
                        resolveAudioUrl?.invoke(path)?.let { url ->
                            AudioPlayerView(
                                audioUrl = url,
                                durationSeconds = followUp.question.audioDurationSeconds,
                            )
                        }
                    }
                }

                // Coach reply header or awaiting indicator
                if (followUp.answer != null) {
                    // The reply header depends only on the answer being non-null, so an answer
                    // whose text and audio are both blank still shows the header with nothing
                    // under it.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Icon(
                            imageVector = Icons.Default.GraphicEq,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = Color(0xFF4CAF50),
                        )
                        Spacer(Modifier.width(4.dp))
                        Text(
                            text = stringResource(R.string.coach_reply),
                            color = Color(0xFF4CAF50),
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.labelMedium,
                        )
                    }

                    // Coach voice note (preferred) or text fallback
                    val audioPath = followUp.answer.audioStoragePath?.takeIf { it.isNotBlank() }
                    // Blank answer text is treated as absent, like the audio path, so whitespace
                    // never produces an empty tinted bubble.
                    val answerText = followUp.answer.followUpText?.takeIf { it.isNotBlank() }
                    // Audio takes priority over text. For example, with both present and
                    // `showAudio` true only the player is drawn; with `showAudio` false the same
                    // answer shows its text instead.
                    if (showAudio && audioPath != null) {
                        // The answer's own duration is passed, not the question's, so each player
                        // shows the length of its own recording.
                        resolveAudioUrl?.invoke(audioPath)?.let { url ->
                            AudioPlayerView(
                                audioUrl = url,
                                durationSeconds = followUp.answer.audioDurationSeconds,
                            )
                        }
                    } else if (answerText != null) {
                        // This green-tinted bubble mirrors the blue question bubble; the
                        // background is applied before the padding so the tint covers the 12dp
                        // inner spacing.
                        Text(
                            text = answerText,
                            modifier = Modifier
                                .fillMaxWidth()
                                .background(
                                    Color(0xFF4CAF50).copy(alpha = 0.08f),
                                    RoundedCornerShape(8.dp),
                                )
                                .padding(12.dp),
                            style = MaterialTheme.typography.bodyMedium,
                        )
                    }
                } else {
                    // Reached only when the answer is null, meaning the coach has not replied yet.
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        // The tint comes from the theme's `onSurfaceVariant` rather than a fixed
                        // colour, so the waiting marker follows light and dark themes while the
                        // question and reply headers keep their fixed blue and green.
                        Icon(
                            imageVector = Icons.Default.AccessTime,
                            contentDescription = null,
                            modifier = Modifier.size(14.dp),
                            tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Spacer(Modifier.width(4.dp))
                        // A smaller, non-bold style than the other headers gives the waiting state
                        // lower emphasis than an actual reply.
                        Text(
                            text = stringResource(R.string.awaiting_reply),
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
            }
        }
    }
}
