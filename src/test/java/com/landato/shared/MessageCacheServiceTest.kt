/*
 * Checks MessageCacheService on the Robolectric app context. A raw response is parsed into a
 * conversation's messages, appends and per-message updates are applied, and a fresh instance on
 * the same context must read the same list back from disk. Each test uses its own conversation id.
 */
package com.landato.shared

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.landato.shared.cache.MessageCacheService
import com.landato.shared.model.Message
import com.landato.shared.model.MessageType
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageCacheServiceTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    /**
     * Builds a video clip message in conversation c1, with its other fields left at their
     * defaults.
     */
    private fun msg(id: String) = Message(id, "c1", "s", MessageType.VIDEO_CLIP)

    @Test
    fun keepsMessagesInMemoryAndOnDisk() = runBlocking {
        val cache = MessageCacheService(context)
        assertNull(cache.cachedMessages("c1"))
        cache.cacheRawResponse("""[{"id":"m1","conversation_id":"c1","sender_id":"s","message_type":"video_clip"}]""", "c1")
        // The same message appended twice must appear only once in the result.
        cache.appendMessage(msg("m2"), "c1")
        cache.appendMessage(msg("m2"), "c1")
        cache.updateMessage("m1", "c1") { it.copy(isRead = true) }
        // An update for an id that isn't cached must not call its block; the error call would fail
        // the test.
        cache.updateMessage("missing", "c1") { error("not called") }

        // A new instance has nothing in memory, so its list comes from what the first instance
        // wrote to disk.
        val fromDisk = MessageCacheService(context).cachedMessages("c1")!!
        assertEquals(listOf("m1", "m2"), fromDisk.map { it.id })
        assertEquals(listOf(true, false), fromDisk.map { it.isRead })
        assertEquals(fromDisk, cache.cachedMessages("c1"))
    }

    @Test
    fun unparseableResponseIsStoredButNotServed() = runBlocking {
        val cache = MessageCacheService(context)
        // Text that doesn't parse as JSON gives no cached list for its conversation.
        cache.cacheRawResponse("not json", "c2")
        assertNull(cache.cachedMessages("c2"))
    }
}
