/*
 * Downloads an fMP4 stream into destDir: the optional init segment first, then all media segments
 * in parallel, and returns both as Fmp4Parts. Progress counts start here and are handed on in
 * mutable boxes.
 */
package com.valbero.app.data

import java.io.File
import kotlin.jvm.internal.Ref

internal suspend fun HlsDownloader.downloadFmp4Parts(
    destDir: File,
    segments: List<String>,
    initUrl: String?,
    onProgress: (done: Int, total: Int, bytesSoFar: Long) -> Unit,
    skipSet: Set<Int>,
    isCancelled: () -> Boolean,
    onPause: suspend () -> Unit
): Fmp4Parts {
    destDir.mkdirs()
    // The init segment counts as one unit of progress, so 10 segments plus an init URL gives a
    // total of 11.
    val total = segments.size + if (initUrl != null) 1 else 0
    var done = 0
    var newBytes = 0L

    val initFile = if (initUrl != null) {
        val f = File(destDir, "init.m4s")
        // A non-empty init.m4s is reused and counted as done, but its size is left out of
        // newBytes, which tracks only bytes fetched in this call.
        if (f.exists() && f.length() > 0) {
            synchronized(this@downloadFmp4Parts) {
                done++
                onProgress(done, total, newBytes)
            }
            f
        } else {
            downloadToFile(initUrl, f)
            synchronized(this@downloadFmp4Parts) {
                done++
                newBytes += f.length()
                onProgress(done, total, newBytes)
            }
            f
        }
    } else null

    // The counts move into boxes so that the segment downloads keep counting from where the init
    // step stopped, e.g. done starts at 1.
    val doneRef = Ref.IntRef().apply { element = done }
    val newBytesRef = Ref.LongRef().apply { element = newBytes }

    val segFiles = downloadSegmentFiles(
        segments,
        destDir,
        skipSet,
        isCancelled,
        onPause,
        doneRef,
        onProgress,
        total,
        newBytesRef
    )
    return Fmp4Parts(initFile, segFiles)
}
