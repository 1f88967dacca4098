/*
 * Holds an immutable snapshot of one download's phase, progress, speed and result.
 */
package com.valbero.app.data

import android.net.Uri

data class DownloadJob(
    val id: String,
    val mediaIndex: Int,
    val resolution: String?,
    val phase: DownloadPhase,
    val progress: Float,
    val doneSegments: Int,
    val totalSegments: Int,
    val outputUri: Uri?,
    val error: String?,
    val cancelled: Boolean = false,
    val paused: Boolean = false,
    val speedBytesPerSec: Long = 0,
    val doneAt: Long? = null
) {
    /**
     * Analyzing, Downloading, Merging and Saving count as active; every other phase, including
     * completion or failure, does not.
     */
    val isActive: Boolean
        get() = phase == DownloadPhase.Analyzing || phase == DownloadPhase.Downloading ||
            phase == DownloadPhase.Merging || phase == DownloadPhase.Saving
}
