/*
 * Reads a media file's duration in milliseconds, returning null if any step fails or the value is
 * missing.
 */
package com.valbero.app.ui.downloads

import android.content.Context
import android.media.MediaMetadataRetriever

internal suspend fun readMediaDuration(context: Context, media: SavedMedia): Long? =
    runCatching {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, media.uri)
            retriever
                .extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull()
        } finally {
            // Release errors are ignored so that a duration already read is still returned.
            runCatching { retriever.release() }
        }
    }.getOrNull()
