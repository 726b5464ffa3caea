/*
 * Keeps a disk cache of storage-bucket files under the app cache directory, with one subfolder per
 * bucket, and downloads misses through a signed URL from StorageService. Reads go through
 * localFile, which returns an existing file directly or calls download. prefetchThumbnails starts
 * the same download in the background for video clip thumbnails. Concurrent requests for one
 * bucket/path share a single download through a map of deferreds guarded by a mutex.
 */
package com.landato.shared.cache

import android.content.Context
import android.util.Log
import com.landato.shared.model.Message
import com.landato.shared.model.MessageType
import com.landato.shared.supabase.StorageService
import java.io.File
import java.net.URL
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

private const val TAG = "MediaCacheService"

class MediaCacheService(
    context: Context,
    private val storageService: StorageService,
) {
    /**
     * Created at construction so later File lookups have a parent; clearAll recreates it after
     * wiping.
     */
    private val baseDirectory = File(context.cacheDir, "LumaMedia").also { it.mkdirs() }
    private val inFlightMutex = Mutex()
    /**
     * Keyed by "bucket/path"; an entry exists only while its download runs, since download removes
     * it in finally.
     */
    private val inFlightDownloads = mutableMapOf<String, Deferred<File>>()
    private val scope = CoroutineScope(Dispatchers.IO)

    /**
     * Existence alone counts as a hit; contents and age are not checked, and nothing here expires
     * a file except clearAll.
     */
    suspend fun localFile(bucket: String, storagePath: String): File {
        val file = localFileFor(bucket, storagePath)
        if (file.exists()) {
            Log.d(TAG, "Cache hit: $bucket/$storagePath → ${file.absolutePath}")
            return file
        }
        Log.d(TAG, "Cache miss: $bucket/$storagePath, downloading...")
        return download(bucket, storagePath, file)
    }

    fun isCached(bucket: String, storagePath: String): Boolean {
        return localFileFor(bucket, storagePath).exists()
    }

    /**
     * Returns at once: each message that needs a fetch gets its own coroutine on the IO scope, and
     * failures are dropped.
     */
    fun prefetchThumbnails(messages: List<Message>) {
        messages.forEach { message ->
            val thumbnailPath = message.thumbnailStoragePath ?: return@forEach
            if (message.messageType != MessageType.VIDEO_CLIP) return@forEach
            // runCatching turns a path rejected by localFileFor into a skip instead of an
            // exception.
            val file = runCatching { localFileFor("thumbnails", thumbnailPath) }.getOrNull() ?: return@forEach
            if (!file.exists()) {
                scope.launch {
                    try {
                        download("thumbnails", thumbnailPath, file)
                    } catch (_: Exception) {
                        // Prefetch failures are silently ignored
                    }
                }
            }
        }
    }

    fun clearAll() {
        baseDirectory.deleteRecursively()
        baseDirectory.mkdirs()
    }

    /**
     * Throws IllegalArgumentException when storagePath resolves outside the bucket folder; for
     * example "a/../b.jpg" canonicalizes to <bucket>/b.jpg and passes, while "../x" escapes and
     * fails.
     */
    private fun localFileFor(bucket: String, storagePath: String): File {
        val bucketDir = File(baseDirectory, bucket)
        bucketDir.mkdirs()
        val file = File(bucketDir, storagePath)
        // The trailing separator stops a sibling folder such as "thumbnails2" from matching the
        // prefix "thumbnails".
        val bucketRoot = bucketDir.canonicalPath + File.separator
        require(file.canonicalPath.startsWith(bucketRoot)) {
            "Storage path resolves outside the cache directory: $bucket/$storagePath"
        }
        return file
    }

    private suspend fun download(bucket: String, storagePath: String, destination: File): File {
        val key = "$bucket/$storagePath"

        // Join a download already running for the same file, or register this one, in one step
        val deferred = CompletableDeferred<File>()
        val running = inFlightMutex.withLock { inFlightDownloads.getOrPut(key) { deferred } }
        // Joiners wait outside the lock and get the same File, or the same exception the first
        // download threw.
        if (running !== deferred) return running.await()

        return try {
            // The whole body is read into memory before writing, so destination is not created
            // until all bytes have arrived.
            val result = withContext(Dispatchers.IO) {
                val signedUrl = storageService.getSignedUrl(bucket, storagePath)
                Log.d(TAG, "Signed URL obtained for $bucket/$storagePath")
                val bytes = URL(signedUrl).readBytes()
                Log.d(TAG, "Downloaded ${bytes.size} bytes for $bucket/$storagePath")
                destination.parentFile?.mkdirs()
                destination.writeBytes(bytes)
                Log.d(TAG, "Cached to ${destination.absolutePath}")
                destination
            }
            // Completing the deferred releases any joiners waiting in await with the same File.
            deferred.complete(result)
            result
        } catch (e: Exception) {
            Log.e(TAG, "Download failed for $bucket/$storagePath", e)
            // Joiners receive this same exception from await and rethrow it, so one failure fails
            // every waiting caller.
            deferred.completeExceptionally(e)
            throw e
        } finally {
            // Removing the entry afterwards lets a later call retry after a failure, or
            // re-download a deleted file, instead of reusing the finished deferred.
            inFlightMutex.withLock { inFlightDownloads.remove(key) }
        }
    }
}
