package com.landato.shared.cache

import android.content.Context
import com.landato.shared.model.Message
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class MessageCacheService(context: Context) {
    private val memoryCache = mutableMapOf<String, List<Message>>()
    private val baseDirectory = File(context.filesDir, "LumaMessages").apply { mkdirs() }
    private val mutex = Mutex()

    private val json = Json {
        ignoreUnknownKeys = true
        isLenient = true
    }

    /**
     * Reads cached messages: memory → disk, or null if neither has them.
     */
    fun cachedMessages(conversationId: String): List<Message>? {
        // Memory hit
        memoryCache[conversationId]?.let { return it }

        // Disk fallback
        val diskMessages = loadFromDisk(conversationId)
        if (diskMessages != null) {
            memoryCache[conversationId] = diskMessages
            return diskMessages
        }
        return null
    }

    /**
     * Caches a raw response string to disk, under the same lock as appends and updates.
     */
    suspend fun cacheRawResponse(data: String, conversationId: String) = mutex.withLock {
        // The file is written even if the data does not parse, and write failures propagate to the
        // caller.
        fileFor(conversationId).writeText(data)
        // Parse and also update memory cache so next cachedMessages() call is instant
        try {
            val messages = json.decodeFromString<List<Message>>(data)
            memoryCache[conversationId] = messages
        } catch (_: Exception) {
            // Non-fatal — raw response is cached, parsing can happen later
        }
    }

    /**
     * Appends a new message (idempotent — won't duplicate if already exists).
     */
    suspend fun appendMessage(message: Message, conversationId: String) {
        // Locking keeps load-modify-persist atomic across appends and updates, so concurrent
        // appends cannot both start from one list and lose a message.
        mutex.withLock {
            val existing = memoryCache[conversationId]
                ?: loadFromDisk(conversationId)
                ?: mutableListOf()
            val list = existing.toMutableList()
            // Matched by id; a repeated id changes neither memory nor file.
            if (list.none { it.id == message.id }) {
                list.add(message)
                memoryCache[conversationId] = list
                persistToDisk(list, conversationId)
            }
        }
    }

    /**
     * Updates a message by ID with a transform function.
     */
    suspend fun updateMessage(messageId: String, conversationId: String, transform: (Message) -> Message) {
        mutex.withLock {
            val existing = memoryCache[conversationId]
                ?: loadFromDisk(conversationId)
                ?: return
            val list = existing.toMutableList()
            val index = list.indexOfFirst { it.id == messageId }
            // An unknown id is a no-op; only the first match is transformed.
            if (index >= 0) {
                list[index] = transform(list[index])
                memoryCache[conversationId] = list
                persistToDisk(list, conversationId)
            }
        }
    }

    private fun fileFor(conversationId: String): File {
        return File(baseDirectory, "$conversationId.json")
    }

    private fun loadFromDisk(conversationId: String): List<Message>? {
        val file = fileFor(conversationId)
        if (!file.exists()) return null
        return try {
            val data = file.readText()
            json.decodeFromString<List<Message>>(data)
        } catch (_: Exception) {
            null
        }
    }

    private fun persistToDisk(messages: List<Message>, conversationId: String) {
        try {
            val data = json.encodeToString(messages)
            // Failures are swallowed after memory was updated, so memory may hold messages the
            // file lacks.
            fileFor(conversationId).writeText(data)
        } catch (_: Exception) {
            // Non-fatal
        }
    }
}
