/*
 * Fetches an fMP4 stream's init segment first, then all media segments concurrently on io, into
 * files in destDir, and returns them as Fmp4Parts. A done count and byte total shared by all tasks
 * are updated under a lock on the downloader and reported through onProgress after each file.
 * Cancellation and pausing are checked before every download attempt.
 */
package com.valbero.app.data

import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Downloads the optional init segment and all media segments of an fMP4 stream into [destDir].
 */
internal suspend fun HlsDownloader.downloadFmp4Segments(
    destDir: File,
    segments: List<String>,
    initUrl: String?,
    onProgress: (done: Int, total: Int, bytesDownloaded: Long) -> Unit,
    skipSet: Set<Int> = emptySet(),
    isCancelled: () -> Boolean = { false },
    onPause: suspend () -> Unit = {}
): Fmp4Parts = coroutineScope {
        destDir.mkdirs()
        // The init segment counts toward the total, so 10 segments plus an init URL gives 11.
        val total = segments.size + if (initUrl != null) 1 else 0
        var doneCount = 0
        var bytesDownloaded = 0L

        // Download init segment first
        val initFile = if (initUrl != null) {
            val f = File(destDir, "init.m4s")
            // An init file that already exists and is not empty counts as done without adding to
            // the byte total.
            if (f.exists() && f.length() > 0) { synchronized(this@downloadFmp4Segments) { doneCount++; onProgress(doneCount, total, bytesDownloaded) } }
            else { downloadToFile(initUrl, f); synchronized(this@downloadFmp4Segments) { doneCount++; bytesDownloaded += f.length(); onProgress(doneCount, total, bytesDownloaded) } }
            f
        } else null

        // Download segments in parallel, reusing present skipped ones and retrying a failed download once
        val segFiles = coroutineScope {
            segments.mapIndexed { index, url ->
                async(io) {
                    // Zero padding keeps names in index order when sorted, so index 7 becomes
                    // seg_00007.m4s.
                    val segFile = File(destDir, "seg_${"%05d".format(index)}.m4s")
                    // Only indices in skipSet whose file exists and is not empty are reused; any
                    // other index is downloaded again.
                    if (index in skipSet && segFile.exists() && segFile.length() > 0) { synchronized(this@downloadFmp4Segments) { doneCount++; onProgress(doneCount, total, bytesDownloaded) }; return@async segFile }
                    if (isCancelled()) throw HlsDownloader.CancelledException()
                    onPause()
                    var lastError: Exception? = null
                    // Two attempts are made: cancellation is rethrown at once, other errors are
                    // kept for the retry.
                    repeat(2) { attempt ->
                        if (attempt > 0) { if (isCancelled()) throw HlsDownloader.CancelledException(); onPause() }
                        try {
                            downloadToFile(url, segFile)
                        } catch (e: HlsDownloader.CancelledException) { throw e
                        } catch (e: Exception) { lastError = e; return@repeat }
                        synchronized(this@downloadFmp4Segments) { doneCount++; bytesDownloaded += segFile.length(); onProgress(doneCount, total, bytesDownloaded) }
                        return@async segFile
                    }
                    // Reached only when both attempts fail.
                    throw lastError!!
                }
            }.awaitAll()
        }

        // awaitAll keeps the order of segments, so segFiles follows the segment index.
        Fmp4Parts(initFile, segFiles)
    }
