/*
 * Parses a JSON update manifest into an immutable snapshot. It rejects any manifest with a
 * non-positive versionCode, a blank versionName, a download URL that fails isTrusted, or a sha256
 * that is not exactly 64 characters. parse runs all of its work inside runCatching and uses early
 * returns, so any bad input gives null and never an exception. Changelogs come either as a
 * per-language object or as one array that both languages share, and changelog chooses a list from
 * a language tag when it is shown.
 */
package com.valbero.app.data.update

import java.net.URI
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * 升级清单。
 * 解析失败一律返回 null（清单坏了当作"暂无新版本"），绝不抛给 UI 层.
 */
data class UpdateManifest(
    val versionCode: Int,
    val versionName: String,
    val apkUrl: String,
    val sizeBytes: Long,
    val sha256: String,
    val changelogZh: List<String>,
    val changelogEn: List<String>,
    val force: Boolean,
    val publishedAt: String?,
) {
    /** 语言标签以 zh 开头时取中文 changelog，否则取英文. */
    fun changelog(languageTag: String): List<String> =
        if (languageTag.lowercase().startsWith("zh")) changelogZh else changelogEn

    companion object {
        /** 仅允许从该域名通过 https 下载 APK. */
        const val ALLOWED_HOST = "download.vendor.example"

        /**
         * 解析清单 JSON。任意异常都返回 null.
         * [allowLocal] 为 true 时对 127.0.0.1 / localhost 放行 http 与 https.
         */
        fun parse(json: String, allowLocal: Boolean = false): UpdateManifest? {
            // runCatching is inline, so each `return null` inside the lambda leaves parse directly
            // instead of producing a failed Result.
            return runCatching {
                val o = JSONObject(json)
                val code = o.optInt("versionCode", 0)
                val name = o.optString("versionName").trim()
                val url = o.optString("apkUrl").trim()
                val size = o.optLong("sizeBytes", 0L)
                // The value is lowercased so that it lines up with the lowercase hex that
                // UpdateStore.sha256 produces.
                val sha = o.optString("sha256").trim().lowercase()
                if (code <= 0 || name.isBlank()) return null
                if (!isTrusted(url, allowLocal)) return null
                // Only the length is checked here: 64 characters, which is the size of a SHA-256
                // digest in hex.
                if (sha.length != 64) return null
                UpdateManifest(
                    versionCode = code,
                    versionName = name,
                    apkUrl = url,
                    sizeBytes = size,
                    sha256 = sha,
                    changelogZh = o.opt("changelog").readLog("zh"),
                    changelogEn = o.opt("changelog").readLog("en"),
                    force = o.optBoolean("force", false),
                    publishedAt = o.optString("publishedAt").takeIf { it.isNotBlank() },
                )
            }.getOrNull()
        }

        private fun isTrusted(url: String, allowLocal: Boolean): Boolean = runCatching {
            val u = URI(url)
            when {
                allowLocal && u.host in setOf("127.0.0.1", "localhost") ->
                    u.scheme == "http" || u.scheme == "https"
                else -> u.scheme == "https" && u.host == ALLOWED_HOST
            }
        }.getOrDefault(false)

        /** changelog 兼容两种形态：{"zh":[...],"en":[...]} 或顶层单一数组. */
        private fun Any?.readLog(lang: String): List<String> = when (this) {
            is JSONObject -> optJSONArray(lang).toList()
            is JSONArray -> toList()
            else -> emptyList()
        }

        private fun JSONArray?.toList(): List<String> {
            if (this == null) return emptyList()
            // Entries are trimmed and empty ones are dropped, so ["  a ", "", " "] becomes ["a"].
            return (0 until length()).mapNotNull { i ->
                optString(i).trim().takeIf { it.isNotEmpty() }
            }
        }
    }
}
