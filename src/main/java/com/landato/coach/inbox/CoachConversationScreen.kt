/*
 * Builds one conversation screen from ConversationViewModel. It loads the conversation and marks
 * it read, then collects the view model's flows as Compose state. It hands that state and the
 * navigation callbacks to CoachConversationScreenContent, which draws the body inside a Scaffold
 * whose top bar shows the player's name.
 */
package com.landato.coach.inbox

import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import org.koin.compose.viewmodel.koinViewModel

/** One conversation with a player: the player's name, a back button and the consultations. */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CoachConversationScreen(
    conversationId: String,
    otherUserId: String,
    onBack: () -> Unit,
    onNavigateToVoiceRecording: (String, String) -> Unit,
    onNavigateToFollowUpReply: (String, String) -> Unit,
    viewModel: ConversationViewModel = koinViewModel(),
) {
    // Keyed on conversationId, so loading and marking read run once per id; a different
    // otherUserId alone does not rerun them.
    LaunchedEffect(conversationId) {
        viewModel.load(conversationId, otherUserId)
        viewModel.markAsRead(conversationId)
    }
    // Collected once and shared by the title and the content's payment banner; the title stays
    // empty until the profile arrives.
    val otherUser = viewModel.otherUser.collectAsState()
    val content = CoachConversationScreenContent(
        listState = rememberLazyListState(),
        consultations = viewModel.consultations.collectAsState(),
        thumbnailUrls = viewModel.thumbnailUrls.collectAsState(),
        audioUrls = viewModel.audioUrls.collectAsState(),
        onNavigateToVoiceRecording = onNavigateToVoiceRecording,
        conversationId = conversationId,
        onNavigateToFollowUpReply = onNavigateToFollowUpReply,
        pendingPayment = viewModel.pendingPayment.collectAsState(),
        viewModel = viewModel,
        otherUser = otherUser,
        isLoading = viewModel.isLoading.collectAsState(),
    )
    // innerPadding keeps the body below the top bar.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(otherUser.value?.displayName ?: "") },
                navigationIcon = {
                    IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Back") }
                },
            )
        },
    ) { innerPadding -> content(innerPadding) }
}
