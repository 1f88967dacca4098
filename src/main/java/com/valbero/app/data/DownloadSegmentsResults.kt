/*
 * Starts one async download per segment URL on the downloader's io dispatcher and waits for all of
 * them, returning the files in the same order as the URLs. All tasks share one counter and byte
 * map, and awaitAll fails when any segment throws.
 */
package com.valbero.app.data

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlin.jvm.internal.Ref

private suspend fun CoroutineScope.downloadSegmentsResults(
    segments: List<String>,
    downloader: HlsDownloader,
    destDir: File,
    skipSet: Set<Int>,
    isCancelled: () -> Boolean,
    pauseIfPaused: suspend () -> Unit,
    completedSegmentsRef: Ref.IntRef,
    onSegmentProgress: (done: Int, total: Int, bytes: Long) -> Unit,
    totalSegments: Int,
    newBytesBySegmentIndex: HashMap<Int, Long>
) = segments.mapIndexed { index, url -> async(downloader.io) { downloadSegment(destDir, index, skipSet, downloader, isCancelled, pauseIfPaused, url, completedSegmentsRef, onSegmentProgress, totalSegments, newBytesBySegmentIndex) } }.awaitAll()
