/*
 * Holds the state of one conversation screen as read-only StateFlows: the message list, video
 * consultations grouped from it, the other participant's profile, an actionable payment and signed
 * media URLs. load starts independent coroutines in viewModelScope for the profile, the messages,
 * the payment and the realtime feed, so their results arrive in any order. Messages come first
 * from the local cache, then from the server, and later by realtime append. Each path regroups
 * consultations from the whole list and then resolves signed URLs, which are merged into the URL
 * maps. Most failures are swallowed and leave the earlier state in place.
 */
package com.landato.coach.inbox

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.landato.shared.cache.MessageCacheService
import com.landato.shared.model.Message
import com.landato.shared.model.Payment
import com.landato.shared.model.PaymentStatus
import com.landato.shared.model.Profile
import com.landato.shared.model.VideoConsultation
import com.landato.shared.supabase.AuthService
import com.landato.shared.supabase.CreditService
import com.landato.shared.supabase.RealtimeService
import com.landato.shared.supabase.StorageService
import com.landato.shared.supabase.SupabaseManager
import io.github.jan.supabase.postgrest.postgrest
import io.github.jan.supabase.postgrest.query.Order
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

class ConversationViewModel(
    private val authService: AuthService,
    private val supabase: SupabaseManager,
    private val messageCacheService: MessageCacheService,
    private val realtimeService: RealtimeService,
    private val creditService: CreditService,
    private val storageService: StorageService,
) : ViewModel() {

    private val _messages = MutableStateFlow<List<Message>>(emptyList())
    val messages: StateFlow<List<Message>> = _messages.asStateFlow()

    private val _consultations = MutableStateFlow<List<VideoConsultation>>(emptyList())
    val consultations: StateFlow<List<VideoConsultation>> = _consultations.asStateFlow()

    private val _otherUser = MutableStateFlow<Profile?>(null)
    val otherUser: StateFlow<Profile?> = _otherUser.asStateFlow()

    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    private val _pendingPayment = MutableStateFlow<Payment?>(null)
    val pendingPayment: StateFlow<Payment?> = _pendingPayment.asStateFlow()

    // Cached signed URLs for video messages (storagePath → signed URL)
    private val _videoUrls = MutableStateFlow<Map<String, String>>(emptyMap())
    val videoUrls: StateFlow<Map<String, String>> = _videoUrls.asStateFlow()

    // Cached signed URLs for audio messages
    private val _audioUrls = MutableStateFlow<Map<String, String>>(emptyMap())
    val audioUrls: StateFlow<Map<String, String>> = _audioUrls.asStateFlow()

    // Cached signed URLs for thumbnails
    private val _thumbnailUrls = MutableStateFlow<Map<String, String>>(emptyMap())
    val thumbnailUrls: StateFlow<Map<String, String>> = _thumbnailUrls.asStateFlow()

    private var currentConversationId: String? = null
    private var currentOtherUserId: String? = null

    /**
     * Returns at once, before any of the launched work has finished; each flow keeps its old value
     * until its coroutine writes.
     */
    fun load(conversationId: String, otherUserId: String) {
        currentConversationId = conversationId
        currentOtherUserId = otherUserId

        loadOtherUser(otherUserId)
        loadMessages(conversationId)
        loadPendingPayment(otherUserId)
        observeNewMessages(conversationId)
    }

    private fun loadOtherUser(userId: String) {
        viewModelScope.launch {
            try {
                // first() throws when no profile row matches the id; the catch then leaves
                // otherUser unchanged, null on a first load.
                val user = supabase.client.postgrest
                    .from("profiles")
                    .select { filter { eq("id", userId) } }
                    .decodeList<Profile>()
                    .first()
                _otherUser.value = user
            } catch (_: Exception) {}
        }
    }

    /**
     * The cached list is set on the caller's thread before the coroutine starts, so the screen can
     * show it immediately; the server result later replaces it wholesale.
     */
    fun loadMessages(conversationId: String) {
        // 1. Show cached messages instantly
        messageCacheService.cachedMessages(conversationId)?.let { cached ->
            _messages.value = cached
            _consultations.value = VideoConsultation.group(cached)
        }

        // 2. Always fetch from server
        viewModelScope.launch {
            _isLoading.value = true
            try {
                val raw = supabase.client.postgrest
                    .from("messages")
                    .select {
                        filter { eq("conversation_id", conversationId) }
                        // Oldest first, which lets observeNewMessages append realtime messages at
                        // the end and keep the order.
                        order("created_at", Order.ASCENDING)
                    }
                // If the query or decoding throws, the cached list stays on screen and finally
                // still clears isLoading.
                val fetched = raw.decodeList<Message>()
                _messages.value = fetched
                _consultations.value = VideoConsultation.group(fetched)

                // Persist to cache
                val json = Json { ignoreUnknownKeys = true }
                // The cache receives the decoded list re-encoded as JSON, not the server's raw
                // body, keyed by conversation id.
                messageCacheService.cacheRawResponse(
                    json.encodeToString(ListSerializer(Message.serializer()), fetched),
                    conversationId,
                )

                // Resolve signed URLs for any video/audio/thumbnail messages
                resolveMediaUrls(fetched)
            } catch (e: Exception) {
                e.printStackTrace()
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Each path is signed once per call, so two messages sharing the video path "a" cause one
     * getSignedUrl call. Calls run one after another, and a path whose signing throws is left out
     * of the map. A path seen in an earlier call is signed again and its new URL replaces the old
     * one on merge.
     */
    private suspend fun resolveMediaUrls(messages: List<Message>) {
        val newVideoUrls = mutableMapOf<String, String>()
        val newAudioUrls = mutableMapOf<String, String>()
        val newThumbUrls = mutableMapOf<String, String>()

        for (msg in messages) {
            msg.videoStoragePath?.let { path ->
                if (!newVideoUrls.containsKey(path)) {
                    try { newVideoUrls[path] = storageService.getSignedUrl("videos", path) } catch (_: Exception) {}
                }
            }
            msg.audioStoragePath?.let { path ->
                if (!newAudioUrls.containsKey(path)) {
                    try { newAudioUrls[path] = storageService.getSignedUrl("audio", path) } catch (_: Exception) {}
                }
            }
            msg.thumbnailStoragePath?.let { path ->
                if (!newThumbUrls.containsKey(path)) {
                    try {
                        newThumbUrls[path] = storageService.getSignedUrl("thumbnails", path)
                    } catch (_: Exception) {}
                }
            }
        }
        // Merge so URLs resolved earlier stay available when only new messages are resolved
        _videoUrls.update { it + newVideoUrls }
        // Map plus keeps the keys from earlier calls and lets the new values win on any shared
        // key.
        _audioUrls.update { it + newAudioUrls }
        _thumbnailUrls.update { it + newThumbUrls }
    }

    private fun loadPendingPayment(otherUserId: String) {
        // With no signed-in user nothing is fetched, and pendingPayment keeps its current value.
        val userId = authService.currentUser.value?.id ?: return
        viewModelScope.launch {
            try {
                _pendingPayment.value = creditService.fetchActionablePayment(otherUserId, userId)
            } catch (_: Exception) {}
        }
    }

    fun confirmPayment(paymentId: String) {
        viewModelScope.launch {
            try {
                creditService.updatePaymentStatus(paymentId, PaymentStatus.CONFIRMED)
                // Cleared only after the status update succeeds; if it throws, the payment stays
                // visible so the user can act again.
                _pendingPayment.value = null
            } catch (_: Exception) {}
        }
    }

    fun rejectPayment(paymentId: String) {
        viewModelScope.launch {
            try {
                creditService.updatePaymentStatus(paymentId, PaymentStatus.REJECTED)
                _pendingPayment.value = null
            } catch (_: Exception) {}
        }
    }

    fun markAsRead(conversationId: String) {
        val userId = authService.currentUser.value?.id ?: return
        viewModelScope.launch {
            try {
                // Marks as read only messages from the other side that are still unread. The local
                // messages list is not touched, so its read flags change only on the next fetch.
                supabase.client.postgrest.from("messages").update(mapOf("is_read" to true)) {
                    filter {
                        eq("conversation_id", conversationId)
                        neq("sender_id", userId)
                        eq("is_read", false)
                    }
                }
            } catch (_: Exception) {}
        }
    }

    private fun observeNewMessages(conversationId: String) {
        viewModelScope.launch {
            // collect does not end by itself; it runs until viewModelScope is cancelled and
            // ignores messages for other conversations.
            realtimeService.newMessages.collect { message ->
                if (message.conversationId == conversationId) {
                    val current = _messages.value.toMutableList()
                    // Skips a message already in the list by id, such as one that both the server
                    // fetch and the realtime feed delivered.
                    if (current.none { it.id == message.id }) {
                        current.add(message)
                        _messages.value = current
                        _consultations.value = VideoConsultation.group(current)
                        // Only the new message's paths are resolved; the merge in resolveMediaUrls
                        // keeps URLs resolved for earlier messages.
                        resolveMediaUrls(listOf(message))
                    }
                }
            }
        }
    }
}
