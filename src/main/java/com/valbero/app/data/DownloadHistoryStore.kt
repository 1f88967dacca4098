/*
 * Keeps the download history as an in-memory list mirrored to a JSON file in app storage. The
 * constructor loads the file once, and every change rewrites the whole file. All reads and writes
 * share one lock. Records are unique by urlKey. A missing or unreadable file is ignored, so the
 * store may start empty or only partly filled.
 */
package com.valbero.app.data

import android.content.Context
import java.io.File
import java.util.UUID
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

class DownloadHistoryStore(private val context: Context) {

    private val file = File(context.filesDir, "download_history.json")
    private val lock = ReentrantLock()
    private val records = mutableListOf<HistoryRecord>()

    init { load() }

    /**
     * Returns a new sorted list, newest downloadedAt first, so callers never hold the live list.
     */
    fun all(): List<HistoryRecord> = lock.withLock { records.sortedByDescending { it.downloadedAt } }

    fun find(urlKey: String): HistoryRecord? = lock.withLock {
        records.find { it.urlKey == urlKey }
    }

    /**
     * Safe to call while holding the lock, since ReentrantLock lets the same thread lock again
     * through find.
     */
    fun isDownloaded(urlKey: String): Boolean = find(urlKey) != null

    fun add(record: HistoryRecord) = lock.withLock {
        // Adding a record for a urlKey already stored replaces the old one rather than keeping
        // both.
        records.removeAll { it.urlKey == record.urlKey }
        records.add(record)
        persist()
    }

    fun clear() = lock.withLock {
        records.clear()
        persist()
    }

    fun removeByJobId(jobId: String) = lock.withLock {
        val before = records.size
        // Matches by id prefix: jobId "abc" removes "abc-0" and "abc-1" but not "abcd-0".
        records.removeAll { it.id.startsWith("$jobId-") }
        // Skips the file write when nothing matched.
        if (records.size != before) persist()
    }

    private fun load() {
        lock.withLock {
            if (file.exists()) {
                runCatching {
                    val arr = JSONArray(file.readText())
                    for (i in 0 until arr.length()) {
                        val obj = arr.getJSONObject(i)
                        records += HistoryRecord(
                            id = obj.optString("id", UUID.randomUUID().toString()),
                            tweetId = obj.optString("tweetId"),
                            urlKey = obj.optString("urlKey"),
                            fileName = obj.optString("fileName"),
                            localUri = obj.optString("localUri"),
                            resolution = obj.optString("resolution").ifBlank { null },
                            sizeBytes = obj.optLong("sizeBytes"),
                            status = obj.optString("status", "done"),
                            downloadedAt = obj.optLong("downloadedAt")
                        )
                    }
                }
            }
        }
    }

    /**
     * Only called with the lock held; a write failure is swallowed and leaves memory ahead of the
     * file.
     */
    private fun persist() = runCatching {
        val arr = JSONArray()
        for (r in records) {
            arr.put(JSONObject().apply {
                put("id", r.id)
                put("tweetId", r.tweetId)
                put("urlKey", r.urlKey)
                put("fileName", r.fileName)
                put("localUri", r.localUri)
                put("resolution", r.resolution ?: "")
                put("sizeBytes", r.sizeBytes)
                put("status", r.status)
                put("downloadedAt", r.downloadedAt)
            })
        }
        file.writeText(arr.toString())
    }
}
