/*
 * Restores saved pending entries one at a time, suspending between them.
 */
package com.valbero.app.data

import kotlinx.coroutines.delay

/**
 * Restores each pending entry in turn, ignoring failures, and waits 300 ms
 * between entries.
 */
suspend fun DownloadRepository.restorePendingTasks(entries: List<PendingTasksStore.PendingEntry>) {
    for ((i, e) in entries.withIndex()) {
        runCatching { restoreOne(e) }
        // There is no delay after the last entry, so three entries wait 600 ms in total.
        if (i < entries.size - 1) delay(300)
    }
}
