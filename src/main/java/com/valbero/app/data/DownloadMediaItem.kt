/*
 * Runs the video or photo download for one job and records cancellation or failure in the job's
 * phase through mark.
 */
package com.valbero.app.data

import android.util.Log

private suspend fun DownloadRepository.downloadMediaItem(
    item: TweetMedia,
    jobId: String,
    tw: TweetInfo
) {
    try {
        when (item) {
            is TweetMedia.Video -> runDownload(jobId, tw, item.media)
            is TweetMedia.Photo -> runPhotoDownload(jobId, tw, item.media)
        }
    } catch (e: HlsDownloader.CancelledException) {
        // Caught before the general Exception, so a cancellation is never reported as an Error.
        mark(jobId) { it.copy(phase = DownloadPhase.Cancelled) }
    } catch (e: Exception) {
        Log.e("ValbeRo", "download failed: ${tw.id}", e)
        mark(jobId) { it.copy(phase = DownloadPhase.Error, error = friendlyError(e, tw.platform)) }
    } finally {
        // Temp files are removed only for Done jobs, so cancelled or failed jobs keep them.
        val job = _jobs.value.find { it.id == jobId }
        if (job?.phase == DownloadPhase.Done) cleanupTemp(jobId)
        // Runs after every outcome: success, cancellation or error.
        pruneSnapshotIfComplete(tw.id)
    }
}
