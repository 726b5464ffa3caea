/*
 * Exercises the shared services taken from Koin against the StandIn server: storage uploads and
 * URLs, the media cache, realtime delivery and device tokens. Bytes are read back through the URLs
 * the services hand out, so each check covers the stored object as the server serves it. Tests run
 * in runBlocking and start extra coroutines on Dispatchers.IO wherever two calls must overlap or a
 * flow must be collected while rows are inserted.
 */
package com.landato.shared

import com.landato.coach.StandIn
import com.landato.coach.StandInTest
import com.landato.shared.cache.MediaCacheService
import com.landato.shared.cache.MessageCacheService
import com.landato.shared.model.Message
import com.landato.shared.model.MessageType
import com.landato.shared.model.UserRole
import com.landato.shared.supabase.AuthService
import com.landato.shared.supabase.RealtimeService
import com.landato.shared.supabase.StorageService
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.JsonPrimitive
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.java.KoinJavaComponent.get
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SharedServicesTest : StandInTest() {
    /**
     * The reified type lets callers write koin<T>() instead of passing the class.
     */
    private inline fun <reified T : Any> koin(): T = get(T::class.java)
    /**
     * A getter, so each access resolves the service from Koin again.
     */
    private val storage get() = koin<StorageService>()

    @Test
    fun uploadsComeBackThroughTheirUrls() = runBlocking {
        // Upload paths start with the conversation id and end with the extension for the kind of
        // file.
        val video = storage.uploadVideo(byteArrayOf(1, 2, 3), "conv-s")
        assertTrue(video, video.startsWith("conv-s/") && video.endsWith(".mp4"))
        assertArrayEquals(byteArrayOf(1, 2, 3), URL(storage.getSignedUrl("videos", video)).readBytes())
        val audio = storage.uploadAudio(byteArrayOf(4), "conv-s")
        assertTrue(audio, audio.startsWith("conv-s/") && audio.endsWith(".m4a"))
        assertTrue(storage.uploadThumbnail(byteArrayOf(5), "conv-s").startsWith("conv-s/"))
        // The coach id is lowercased in the path, so Coach-Q becomes coach-q/.
        assertTrue(storage.uploadPaymentQR(byteArrayOf(6), "Coach-Q").startsWith("coach-q/"))

        // The avatar upload returns the public URL of user-a/avatar.jpg plus a ?t= query; User-A
        // and user-a land on the same object.
        val avatar = storage.uploadAvatar(byteArrayOf(7), "User-A")
        assertTrue(avatar, avatar.startsWith(storage.getPublicUrl("avatars", "user-a/avatar.jpg") + "?t="))
        storage.uploadAvatar(byteArrayOf(8), "user-a")
        // The second upload replaced the first, so the same path now serves the new byte.
        assertArrayEquals(byteArrayOf(8), URL(storage.getPublicUrl("avatars", "user-a/avatar.jpg")).readBytes())

        storage.deleteFile("videos", video)
        // Any exception passes here, since a deleted file must get no signed URL.
        try {
            storage.getSignedUrl("videos", video)
            fail("a deleted file has no signed URL")
        } catch (_: Exception) {
        }
    }

    @Test
    fun mediaCacheDownloadsOnceAndStaysInsideTheCache() = runBlocking {
        val cache = koin<MediaCacheService>()
        StandIn.server.putObject("thumbnails", "conv-m/t1.jpg", byteArrayOf(9, 9))
        assertFalse(cache.isCached("thumbnails", "conv-m/t1.jpg"))
        // Two concurrent fetches of the same object must end with equal files.
        val (a, b) = listOf(
            async(Dispatchers.IO) { cache.localFile("thumbnails", "conv-m/t1.jpg") },
            async(Dispatchers.IO) { cache.localFile("thumbnails", "conv-m/t1.jpg") },
        ).map { it.await() }
        assertEquals(a, b)
        assertArrayEquals(byteArrayOf(9, 9), a.readBytes())
        // After the object is deleted on the server, the cached file is still returned, so this
        // call doesn't download again.
        storage.deleteFile("thumbnails", "conv-m/t1.jpg")
        assertEquals(a, cache.localFile("thumbnails", "conv-m/t1.jpg"))

        try {
            // A path that climbs out with .. must throw IllegalArgumentException; any other
            // exception type fails the test.
            cache.localFile("thumbnails", "../outside.jpg")
            fail("a path outside the bucket is refused")
        } catch (_: IllegalArgumentException) {
        }

        StandIn.server.putObject("thumbnails", "conv-m/clip.jpg", byteArrayOf(1))
        StandIn.server.putObject("thumbnails", "conv-m/voice.jpg", byteArrayOf(2))
        // Only the video clip's thumbnail is fetched, and the voice feedback thumbnail is left
        // alone, as the check below shows.
        cache.prefetchThumbnails(listOf(
            Message("m1", "conv-m", "p", MessageType.VIDEO_CLIP, thumbnailStoragePath = "conv-m/clip.jpg"),
            Message("m2", "conv-m", "p", MessageType.VOICE_FEEDBACK, thumbnailStoragePath = "conv-m/voice.jpg"),
        ))
        // Prefetch runs in the background, so the test polls every 20 ms for up to 5 s.
        withTimeout(5_000) { while (!cache.isCached("thumbnails", "conv-m/clip.jpg")) kotlinx.coroutines.delay(20) }
        assertFalse(cache.isCached("thumbnails", "conv-m/voice.jpg"))

        // clearAll empties the cache, so even the earlier file counts as not cached.
        cache.clearAll()
        assertFalse(cache.isCached("thumbnails", "conv-m/t1.jpg"))
    }

    @Test
    fun realtimeInsertsReachSubscribersAndTheCacheUntilUnsubscribed() = runBlocking {
        // Signing in is what subscribes: the app starts RealtimeService once a user is signed in.
        koin<AuthService>().signUp("realtime@example.com", "secret123")
        val realtime = koin<RealtimeService>()
        fun insert(id: String) = StandIn.server.insert("messages", StandIn.row("id" to id, "conversation_id" to "conv-rt",
            "sender_id" to "p", "message_type" to "video_clip"))
        // Each round starts a collector that waits up to 500 ms, inserts a new row, and repeats
        // until one message arrives, within 15 s in all; rows inserted before the subscription is
        // ready can be missed without failing the test.
        val received = withTimeout(15_000) {
            var attempt = 0
            var message: Message? = null
            while (message == null) {
                val next = async(Dispatchers.IO) { withTimeoutOrNull(500) { realtime.newMessages.first() } }
                // The short delay gives the collector time to start before the row goes in.
                kotlinx.coroutines.delay(50)
                insert("rt-${++attempt}")
                message = next.await()
            }
            message
        }
        // A delivered message must also sit in the message cache for its conversation.
        assertTrue(koin<MessageCacheService>().cachedMessages("conv-rt")!!.any { it.id == received.id })

        realtime.unsubscribe()
        // After unsubscribe, a row inserted within the 1.5 s wait must not arrive.
        val after = async(Dispatchers.IO) { withTimeoutOrNull(1_500) { realtime.newMessages.first() } }
        kotlinx.coroutines.delay(50)
        insert("rt-after")
        assertNull(after.await())
    }

    @Test
    fun deviceTokenIsWrittenOnlyForTheSignedInProfile() = runBlocking {
        val auth = koin<AuthService>()
        // Before anyone signs in, no profile gets the token.
        auth.updateDeviceToken("ignored")
        assertTrue(StandIn.server.rows("profiles").none { it["device_token"] == JsonPrimitive("ignored") })
        auth.signUp("device@example.com", "secret123")
        auth.createProfile("Dev", UserRole.COACH)
        auth.updateDeviceToken("token-1")
        // The signed-in user's id picks the row, so currentUser must be set once signUp has
        // returned.
        val row = StandIn.server.rows("profiles").single { it["id"] == JsonPrimitive(auth.currentUser.value!!.id) }
        assertEquals(JsonPrimitive("token-1"), row["device_token"])
    }
}
