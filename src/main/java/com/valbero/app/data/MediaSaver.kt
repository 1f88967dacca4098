/*
 * Copies a finished download into the device's shared media store: videos into Movies/X-Catch,
 * images into DCIM/X-Catch (or a folder the caller names), keeping the display name that
 * SourceTagStore and the Downloads screen key on. Rows are inserted pending, filled through the
 * resolver, then published; a failed copy removes its row and leaves the reason in lastError.
 */
package com.valbero.app.data

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import java.io.File

object MediaSaver {

    private const val FOLDER = "X-Catch"

    /** Why the last save returned null, or null after a save that worked. */
    @Volatile
    var lastError: String? = null
        private set

    /** Saves a finished video as [displayName] under Movies/X-Catch. */
    fun save(context: Context, file: File, displayName: String): Uri? =
        insert(context, file, displayName, "video/mp4", MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
            "${Environment.DIRECTORY_MOVIES}/$FOLDER/")

    /** Saves an image under DCIM/X-Catch, or under [relativeDir] when one is given. */
    fun saveImage(context: Context, file: File, displayName: String, mime: String, relativeDir: String? = null): Uri? =
        insert(context, file, displayName, mime, MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            relativeDir?.trimEnd('/')?.plus("/") ?: "${Environment.DIRECTORY_DCIM}/$FOLDER/")

    /** The extension and MIME type of an image, read from its first bytes; jpg when unknown. */
    fun sniffImage(file: File): Pair<String, String> {
        val head = ByteArray(12)
        val n = file.inputStream().use { it.read(head) }
        fun at(i: Int, vararg b: Int) = n >= i + b.size && b.indices.all { head[i + it] == b[it].toByte() }
        return when {
            at(0, 0x89, 0x50, 0x4E, 0x47) -> "png" to "image/png"
            at(0, 0x47, 0x49, 0x46, 0x38) -> "gif" to "image/gif"
            at(0, 0x52, 0x49, 0x46, 0x46) && at(8, 0x57, 0x45, 0x42, 0x50) -> "webp" to "image/webp"
            else -> "jpg" to "image/jpeg"
        }
    }

    private fun insert(context: Context, file: File, name: String, mime: String, table: Uri, relative: String): Uri? {
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mime)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relative)
            put(MediaStore.MediaColumns.SIZE, file.length())
            put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = try {
            resolver.insert(table, values)
        } catch (e: Exception) {
            lastError = e.message ?: e.javaClass.simpleName
            return null
        } ?: run { lastError = "insert returned no uri"; return null }
        return try {
            resolver.openOutputStream(uri)!!.use { out -> file.inputStream().use { it.copyTo(out) } }
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
            lastError = null
            uri
        } catch (e: Exception) {
            runCatching { resolver.delete(uri, null, null) }
            lastError = e.message ?: e.javaClass.simpleName
            null
        }
    }
}
