/*
 * Downloads one segment URL into a numbered .ts file in the destination directory, reusing an
 * existing non-empty file when its index is in the skip set. The completed counter and the
 * per-index byte map are shared by concurrent callers and are only updated while holding the
 * downloader's lock.
 */
package com.valbero.app.data

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlin.jvm.internal.Ref

internal suspend fun CoroutineScope.downloadSegment(
    destDir: File, index: Int, skipSet: Set<Int>, downloader: HlsDownloader,
    isCancelled: () -> Boolean, pauseIfPaused: suspend () -> Unit,
    url: String, completedSegmentsRef: Ref.IntRef, onSegmentProgress: (done: Int, total: Int, bytes: Long) -> Unit,
    totalSegments: Int, newBytesBySegmentIndex: HashMap<Int, Long>
): File {
    // The index is zero-padded to five digits, so index 7 gives seg_00007.ts.
    val segFile = File(destDir, "seg_${String.format("%05d", index)}.ts")
    if (index in skipSet && segFile.exists() && segFile.length() > 0) {
        // Reused files count as done but add no bytes to the reported sum.
        synchronized(downloader) {
            completedSegmentsRef.element++
            onSegmentProgress(completedSegmentsRef.element, totalSegments, newBytesBySegmentIndex.values.sum())
        }
        return segFile
    }
    if (isCancelled()) throw HlsDownloader.CancelledException()
    pauseIfPaused()
    var lastError: Exception? = null
    // Up to two attempts; cancellation is never retried.
    run retry@{
        repeat(2) { attempt ->
            try {
                downloader.downloadToFile(url, segFile)
                lastError = null
                return@retry
            } catch (e: HlsDownloader.CancelledException) {
                throw e
            } catch (e: Exception) {
                lastError = e
                // Only after a failed first attempt are cancellation and pause checked again
                // before the retry.
                if (attempt == 0) {
                    if (isCancelled()) throw HlsDownloader.CancelledException()
                    pauseIfPaused()
                }
            }
        }
    }
    // Reached with an error only when both attempts failed.
    lastError?.let { throw it }
    synchronized(downloader) {
        // Storing bytes per index means the reported total is the sum of downloaded file sizes.
        newBytesBySegmentIndex[index] = segFile.length()
        completedSegmentsRef.element++
        onSegmentProgress(completedSegmentsRef.element, totalSegments, newBytesBySegmentIndex.values.sum())
    }
    return segFile
}
