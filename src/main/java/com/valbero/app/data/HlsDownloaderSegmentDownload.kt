/*
 * Downloads one media segment or reuses it from disk. Shared done and byte counters are updated
 * under the downloader's monitor.
 */
package com.valbero.app.data

import java.io.File
import kotlin.jvm.internal.Ref

internal suspend fun HlsDownloader.downloadSegment(
    destDir: File,
    index: Int,
    skipSet: Set<Int>,
    isCancelled: () -> Boolean,
    onPause: suspend () -> Unit,
    url: String,
    done: Ref.IntRef,
    onProgress: (Int, Int, Long) -> Unit,
    total: Int,
    newBytes: Ref.LongRef
): File {
    // The name is padded to five digits, so index 7 gives seg_00007.m4s.
    val f = File(destDir, "seg_${"%05d".format(index)}.m4s")
    // Segment already on disk from an earlier run: count it without downloading again
    if (index in skipSet && f.exists() && f.length() > 0) {
        // Locks the same HlsDownloader as the init step, so parallel segments cannot interleave
        // their counter updates or progress calls.
        synchronized(this) {
            done.element++
            onProgress(done.element, total, newBytes.element)
        }
        return f
    }
    var lastErr: Exception? = null
    // Up to two attempts; the last failure is rethrown
    repeat(2) {
        // Checked before each attempt; onPause can suspend here until the download resumes.
        if (isCancelled()) throw HlsDownloader.CancelledException()
        onPause()
        try {
            downloadToFile(url, f)
        } catch (e: HlsDownloader.CancelledException) {
            throw e
        } catch (e: Exception) {
            lastErr = e
            return@repeat
        }
        synchronized(this) {
            done.element++
            newBytes.element += f.length()
            onProgress(done.element, total, newBytes.element)
        }
        return f
    }
    throw lastErr ?: Exception("Segment download failed")
}
