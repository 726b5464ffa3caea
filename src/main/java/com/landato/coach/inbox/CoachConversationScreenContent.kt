/*
 * Renders the body of a coach conversation: an optional banner for a pending payment, above either
 * a loading spinner or a scrolling list of video consultations. The class holds Compose State
 * objects and reads them while composing, so any change to them recomposes the screen. It is
 * invoked with the scaffold's inner padding. The banner's confirm and reject actions pass the
 * payment id to the view model.
 */
package com.landato.coach.inbox

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landato.shared.model.Payment
import com.landato.shared.model.Profile
import com.landato.shared.model.VideoConsultation

internal class CoachConversationScreenContent(
    private val listState: LazyListState,
    private val consultations: State<List<VideoConsultation>>,
    private val thumbnailUrls: State<Map<String, String>>,
    private val audioUrls: State<Map<String, String>>,
    private val onNavigateToVoiceRecording: (String, String) -> Unit,
    private val conversationId: String,
    private val onNavigateToFollowUpReply: (String, String) -> Unit,
    private val pendingPayment: State<Payment?>,
    private val viewModel: ConversationViewModel,
    private val otherUser: State<Profile?>,
    private val isLoading: State<Boolean>
) {

    @Composable
    operator fun invoke(innerPadding: PaddingValues) {
        val modifier = Modifier
            .fillMaxSize()
            .padding(innerPadding)
        // Reading the payment once into a local lets it smart-cast to non-null inside the if, and
        // both banner callbacks capture that same payment's id.
        val payment = pendingPayment.value
        Column(modifier = modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            if (payment != null) {
                // The label falls back to "Player" while the other user's profile is still null.
                val playerName = otherUser.value?.displayName ?: "Player"
                PaymentBanner(payment, playerName, onConfirm = { viewModel.confirmPayment(payment.id) }, onReject = { viewModel.rejectPayment(payment.id) })
            }
            // The spinner replaces the list only while nothing has been loaded yet
            if (isLoading.value && consultations.value.isEmpty()) {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            } else {
                LazyColumn(modifier = Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
                    // The list is read once, so the item count, the key lambda and every row use
                    // the same snapshot.
                    val list = consultations.value
                    // Rows are keyed by consultation id so each row keeps its identity when the
                    // list changes; LazyColumn throws if two consultations share an id.
                    items(list.size, key = { list[it].id }) { idx ->
                        ConsultationItem(
                            consultations = list,
                            index = idx,
                            onReplyWithVideo = onNavigateToVoiceRecording,
                            conversationId = conversationId,
                            onReplyWithTextRecording = onNavigateToFollowUpReply,
                            thumbnailUrls = thumbnailUrls.value,
                            audioUrls = audioUrls.value
                        )
                    }
                }
            }
        }
    }
}
