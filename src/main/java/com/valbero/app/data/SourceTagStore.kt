/*
 * Maps each file name to a Platform, keeping the map in memory and mirroring it in
 * source_tags.json under the app's files directory. The map is loaded once at construction, and
 * the whole file is rewritten on every put. One ReentrantLock covers lookups, updates and the
 * write that follows each update.
 */
package com.valbero.app.data

import android.content.Context
import org.json.JSONObject
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock

/**
 * 给每个文件记录它来自哪个平台。靠在
 * files/source_tags.json里存 文件名 -> 平台名 的映射，
 * 挺直白的，还加了锁。
 */
class SourceTagStore(private val context: Context) {

    private val file = File(context.filesDir, "source_tags.json")
    private val lock = ReentrantLock()
    private val tags: HashMap<String, String> = HashMap()

    init {
        load()
    }

    fun platformOf(fileName: String): Platform {
        lock.withLock {
            val name = tags[fileName] ?: return Platform.X
            // A missing entry, or a stored name that matches no Platform constant, falls back to
            // Platform.X instead of throwing.
            return runCatching { Platform.valueOf(name) }.getOrNull() ?: Platform.X
        }
    }

    fun put(fileName: String, platform: Platform): Result<Unit> {
        lock.withLock {
            tags[fileName] = platform.name
            // The write happens while the lock is still held. If it fails, the caller gets a
            // failed Result, but the new entry stays in memory.
            return persist()
        }
    }

    private fun load() {
        lock.withLock {
            if (!file.exists()) return
            runCatching {
                val obj = JSONObject(file.readText())
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val v = obj.optString(k)
                    if (v.isNotBlank()) tags[k] = v
                }
            }
        }
    }

    private fun persist(): Result<Unit> = runCatching {
        val obj = JSONObject()
        for ((k, v) in tags) obj.put(k, v)
        file.writeText(obj.toString())
    }
}
