package com.valbero.app.ui.downloads

import android.net.Uri
import com.valbero.app.data.Platform

/**
 * Holds one MediaStore video or image row from the X-Catch folders.
 */
data class SavedMedia(
    val uri: Uri,
    val name: String,
    val sizeBytes: Long,
    val durationMs: Long,
    val width: Int,
    val height: Int,
    val dateAdded: Long,   // 秒
    val isImage: Boolean,
    val platform: Platform,
)
