/*
 * Merges TikTok Set-Cookie values into a shared map and rebuilds one Cookie header string after
 * each batch, so header always matches the latest map.
 */
package com.valbero.app.data

import java.util.concurrent.ConcurrentHashMap

/**
 * TikTok的cookie暂存：把Set-Cookie里的 名=值 记下来
 * (值为空或"deleted"就删掉)，再拼成一个Cookie请求头。
 */
object TiktokCookies {

    private val values = ConcurrentHashMap<String, String>()

    @Volatile var header: String = ""
        private set

    @Synchronized
    fun update(setCookies: List<String>) {
        if (setCookies.isEmpty()) return
        for (raw in setCookies) {
            val pair = raw.substringBefore(';').trim()
            val eq = pair.indexOf('=')
            // An eq of 0 or less skips pairs that have no '=' or an empty name, such as "=abc".
            if (eq <= 0) continue
            val name = pair.substring(0, eq).trim()
            val value = pair.substring(eq + 1).trim()
            if (name.isBlank()) continue
            if (value.isBlank() || value == "deleted") values.remove(name) else values[name] = value
        }
        header = values.entries.joinToString("; ") { "${it.key}=${it.value}" }
    }
}
