/*
 * Uploads media bytes to Supabase Storage buckets and turns stored paths into signed or public
 * URLs, using the client held by SupabaseManager. Each upload method builds an object path under a
 * conversation, user or coach id and sets the content type. All but uploadAvatar return that path,
 * which callers later pass with its bucket name to getSignedUrl, getPublicUrl or deleteFile.
 */
package com.landato.shared.supabase

import io.github.jan.supabase.storage.storage
import io.ktor.http.ContentType
import java.util.UUID
import kotlin.time.Duration
import kotlin.time.Duration.Companion.hours

class StorageService(private val supabase: SupabaseManager) {

    /**
     * The getter reads supabase.client on every access instead of keeping its own copy.
     */
    private val client get() = supabase.client

    suspend fun uploadVideo(data: ByteArray, conversationId: String, extension: String = "mp4"): String {
        // Example: conversation "c1" with the default extension gives "c1/<random UUID>.mp4", so
        // each call gets a fresh object name.
        val fileName = "${conversationId}/${UUID.randomUUID()}.${extension}"
        client.storage.from("videos").upload(fileName, data) {
            // The extension is sent as the media subtype, so "mp4" becomes video/mp4.
            contentType = ContentType("video", extension)
        }
        return fileName
    }

    suspend fun uploadThumbnail(imageData: ByteArray, conversationId: String): String {
        val fileName = "${conversationId}/${UUID.randomUUID()}.jpg"
        client.storage.from("thumbnails").upload(fileName, imageData) {
            contentType = ContentType.Image.JPEG
        }
        return fileName
    }

    suspend fun uploadAudio(data: ByteArray, conversationId: String, extension: String = "m4a"): String {
        val fileName = "${conversationId}/${UUID.randomUUID()}.${extension}"
        client.storage.from("audio").upload(fileName, data) {
            contentType = ContentType("audio", extension)
        }
        return fileName
    }

    suspend fun uploadAvatar(imageData: ByteArray, userId: String): String {
        // The path is fixed per lowercased user id, and upsert = true lets each new upload
        // overwrite the previous avatar.
        val fileName = "${userId.lowercase()}/avatar.jpg"
        client.storage.from("avatars").upload(fileName, imageData) {
            contentType = ContentType.Image.JPEG
            upsert = true
        }
        // Appends the upload time in seconds as a query parameter, so the returned URL changes
        // after every replacement even though the object path stays the same.
        return getPublicUrl("avatars", fileName) + "?t=${System.currentTimeMillis() / 1000}"
    }

    suspend fun uploadPaymentQR(imageData: ByteArray, coachId: String): String {
        // Both the id and the UUID are lowercased, so coach "AB" gives "ab/<uuid>.jpg".
        val fileName = "${coachId.lowercase()}/${UUID.randomUUID().toString().lowercase()}.jpg"
        client.storage.from("payment_qr").upload(fileName, imageData) {
            contentType = ContentType.Image.JPEG
            upsert = true
        }
        return fileName
    }

    suspend fun deleteFile(bucket: String, path: String) {
        client.storage.from(bucket).delete(path)
    }

    /**
     * Without an expiresIn argument, the signed URL is valid for one hour.
     */
    suspend fun getSignedUrl(bucket: String, path: String, expiresIn: Duration = 1.hours): String {
        return client.storage.from(bucket).createSignedUrl(path, expiresIn)
    }

    fun getPublicUrl(bucket: String, path: String): String {
        return client.storage.from(bucket).publicUrl(path)
    }
}
