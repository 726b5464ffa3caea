/*
 * Loads the signed-in coach's conversations straight from Postgrest, with no view model. One query
 * reads the conversations and a second reads their players' profiles. Both results go into
 * remembered state that the LazyColumn draws. Rows join players by playerId, so a conversation
 * whose profile is missing still shows, with a default name.
 */
package com.landato.coach.inbox

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.landato.shared.model.Conversation
import com.landato.shared.model.Profile
import com.landato.shared.supabase.AuthService
import com.landato.shared.supabase.SupabaseManager
import com.landato.shared.ui.AvatarView
import com.landato.shared.ui.RelativeTimeText
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import org.koin.compose.koinInject

/** The signed-in coach's conversations, newest first; a tap opens one. */
@Composable
fun InboxScreen(
    onOpenConversation: (conversationId: String, playerId: String) -> Unit,
    authService: AuthService = koinInject(),
    supabase: SupabaseManager = koinInject(),
) {
    // Both start empty, so the list is blank until the first query returns.
    var conversations by remember { mutableStateOf<List<Conversation>>(emptyList()) }
    var players by remember { mutableStateOf<Map<String, Profile>>(emptyMap()) }

    // Keyed on Unit, so it fetches once each time the screen enters composition; nothing here
    // refreshes the list after that.
    LaunchedEffect(Unit) {
        // With no current user the effect ends and the list stays empty; it is not retried when a
        // user appears later, since the key never changes.
        val coachId = authService.currentUser.value?.id ?: return@LaunchedEffect
        // Any exception leaves the state as it was. Conversations are stored before the profile
        // query, so a failure there still shows rows with the default name.
        try {
            val list = supabase.client.postgrest.from("conversations")
                .select {
                    filter { eq("coach_id", coachId) }
                    order("updated_at", Order.DESCENDING)
                }
                .decodeList<Conversation>()
            conversations = list
            // No profile query is made when there are no conversations, and distinct sends each
            // player id once even when that player has several conversations.
            if (list.isNotEmpty()) {
                players = supabase.client.postgrest.from("profiles")
                    .select { filter { isIn("id", list.map { it.playerId }.distinct()) } }
                    .decodeList<Profile>()
                    .associateBy { it.id }
            }
        } catch (_: Exception) {
        }
    }

    LazyColumn(modifier = Modifier.fillMaxSize()) {
        items(conversations, key = { it.id }) { conversation ->
            val player = players[conversation.playerId]
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { onOpenConversation(conversation.id, conversation.playerId) }
                    .padding(16.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                AvatarView(player?.avatarUrl, player?.displayName)
                Column {
                    Text(player?.displayName ?: "Player", style = MaterialTheme.typography.titleMedium)
                    // Falls back to the creation time when the conversation has no update time.
                    RelativeTimeText(isoDate = conversation.updatedAt ?: conversation.createdAt)
                }
            }
            HorizontalDivider()
        }
    }
}
