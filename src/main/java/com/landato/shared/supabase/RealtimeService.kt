/*
 * Listens for rows inserted into the messages table over a Supabase realtime channel and decodes
 * each one into a Message. Each message is appended to the message cache, has its thumbnails
 * prefetched, and is then re-emitted on newMessages. The channel and the collecting job are kept
 * in fields that unsubscribe later clears.
 */
package com.landato.shared.supabase

import com.landato.shared.cache.MediaCacheService
import com.landato.shared.cache.MessageCacheService
import com.landato.shared.model.Message
import io.github.jan.supabase.realtime.PostgresAction
import io.github.jan.supabase.realtime.RealtimeChannel
import io.github.jan.supabase.realtime.channel
import io.github.jan.supabase.realtime.postgresChangeFlow
import io.github.jan.supabase.realtime.realtime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json

class RealtimeService(
    private val supabase: SupabaseManager,
    private val messageCacheService: MessageCacheService,
    private val mediaCacheService: MediaCacheService
) {
    private var channel: RealtimeChannel? = null
    private var subscriptionJob: Job? = null

    /**
     * The 64 extra slots let messages queue for slow collectors before emit suspends the
     * collecting loop.
     */
    private val _newMessages = MutableSharedFlow<Message>(extraBufferCapacity = 64)
    val newMessages: SharedFlow<Message> = _newMessages.asSharedFlow()

    private val json = Json {
        // Record columns that Message does not declare are ignored instead of failing the decode.
        ignoreUnknownKeys = true
        isLenient = true
    }

    suspend fun subscribeToMessages(scope: CoroutineScope) {
        val ch = supabase.client.realtime.channel("messages")
        val insertFlow = ch.postgresChangeFlow<PostgresAction.Insert>(schema = "public") {
            table = "messages"
        }
        ch.subscribe()
        channel = ch

        subscriptionJob = scope.launch {
            insertFlow.collect { action ->
                try {
                    val message = json.decodeFromJsonElement(Message.serializer(), action.record)
                    messageCacheService.appendMessage(message, message.conversationId)
                    mediaCacheService.prefetchThumbnails(listOf(message))
                    _newMessages.emit(message)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    suspend fun unsubscribe() {
        // The collector is cancelled before the channel is unsubscribed, so no record is processed
        // after the channel is released.
        subscriptionJob?.cancel()
        subscriptionJob = null
        channel?.unsubscribe()
        channel = null
    }
}
