/*
 * Starts one async download per segment on io inside coroutineScope, then waits for all of them.
 * The files come back in playlist order, and a failure in any segment cancels the rest and is
 * rethrown.
 */
package com.valbero.app.data

import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlin.jvm.internal.Ref

internal suspend fun HlsDownloader.downloadSegmentFiles(
    segments: List<String>,
    destDir: File,
    skipSet: Set<Int>,
    isCancelled: () -> Boolean,
    onPause: suspend () -> Unit,
    done: Ref.IntRef,
    onProgress: (Int, Int, Long) -> Unit,
    total: Int,
    newBytes: Ref.LongRef
): List<File> = coroutineScope {
    // The list position is the index that names the file and is checked against skipSet.
    segments.mapIndexed { index, url ->
        async(io) {
            downloadSegment(
                destDir,
                index,
                skipSet,
                isCancelled,
                onPause,
                url,
                done,
                onProgress,
                total,
                newBytes
            )
        }
    }.awaitAll()
}
