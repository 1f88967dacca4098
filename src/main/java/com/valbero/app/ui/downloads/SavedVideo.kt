package com.valbero.app.ui.downloads

import android.net.Uri

/**
 * Holds one MediaStore video row from the X-Catch folder.
 */
data class SavedVideo(
    val uri: Uri,
    val name: String,
    val sizeBytes: Long,
    val durationMs: Long,
    val dateAdded: Long,   // 秒
)
