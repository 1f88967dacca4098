/*
 * Persists update-check state in a private SharedPreferences file. This state is the last accepted
 * manifest split across separate keys, the poll timestamps with a failure counter, the "seen"
 * version codes for each screen, a pending APK path and a manifest URL override. saveManifest
 * records a success, while markAttempt and markFailure stamp attempts, and isDue reads these three
 * values to throttle polling. cachedManifest rebuilds a manifest from the split keys. All writes
 * use apply(), so later reads on the same instance see them at once even though disk writes happen
 * asynchronously.
 */
package com.valbero.app.data.update

import android.content.Context
import android.content.SharedPreferences

/**
 * 更新状态持久化（SharedPreferences）：最新清单快照、已看标记、轮询节流时间戳、
 * 待安装 APK 路径.
 */
class UpdatePrefs(context: Context) {
    private val sp: SharedPreferences =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 持久化的最新清单快照；未保存过清单时为 null. */
    fun cachedManifest(): UpdateManifest? {
        val code = sp.getInt(KEY_CODE, 0)
        val url = sp.getString(KEY_URL, null)
        // The manifest is rebuilt only when a positive code and a URL are both stored. force is
        // never persisted, so a cached manifest always comes back with force = false.
        if (code <= 0 || url == null) return null
        return UpdateManifest(
            versionCode = code,
            versionName = sp.getString(KEY_NAME, "") ?: "",
            apkUrl = url,
            sizeBytes = sp.getLong(KEY_SIZE, 0L),
            sha256 = sp.getString(KEY_SHA, "") ?: "",
            changelogZh = splitLines(sp.getString(KEY_LOG_ZH, null)),
            changelogEn = splitLines(sp.getString(KEY_LOG_EN, null)),
            force = false,
            publishedAt = sp.getString(KEY_PUBLISHED, null),
        )
    }

    fun latestVersionCode(): Int = sp.getInt(KEY_CODE, 0)

    /**
     * Changelogs are joined with '\n', and splitLines reverses that join. Saving counts as a
     * successful poll: it stamps the last-success time and resets the failure count to 0. A null
     * publishedAt removes its key.
     */
    fun saveManifest(m: UpdateManifest, now: Long) {
        sp.edit()
            .putInt(KEY_CODE, m.versionCode)
            .putString(KEY_NAME, m.versionName)
            .putString(KEY_URL, m.apkUrl)
            .putLong(KEY_SIZE, m.sizeBytes)
            .putString(KEY_SHA, m.sha256)
            .putString(KEY_LOG_ZH, m.changelogZh.joinToString("\n"))
            .putString(KEY_LOG_EN, m.changelogEn.joinToString("\n"))
            .putString(KEY_PUBLISHED, m.publishedAt)
            .putLong(KEY_LAST_SUCCESS, now)
            .putInt(KEY_FAILS, 0)
            .apply()
    }

    fun markAttempt(now: Long) {
        sp.edit().putLong(KEY_LAST_ATTEMPT, now).apply()
    }

    /**
     * The counter grows from its stored value. The attempt time is also stamped, so back-off in
     * isDue is measured from this failure.
     */
    fun markFailure(now: Long) {
        sp.edit()
            .putLong(KEY_LAST_ATTEMPT, now)
            .putInt(KEY_FAILS, sp.getInt(KEY_FAILS, 0) + 1)
            .apply()
    }

    /**
     * 是否到了该轮询的时机：上次成功后 24h 内不轮询；
     * 距上次尝试，失败不足 3 次时间隔 6h，否则间隔 24h.
     */
    fun isDue(now: Long): Boolean {
        val lastSuccess = sp.getLong(KEY_LAST_SUCCESS, 0L)
        val lastAttempt = sp.getLong(KEY_LAST_ATTEMPT, 0L)
        val fails = sp.getInt(KEY_FAILS, 0)
        // Example: a success 10h ago returns false no matter what the failure state is.
        if (lastSuccess > 0 && now - lastSuccess < INTERVAL_SUCCESS) return false
        // Example: with no success, 1 failure and the last attempt 5h ago, the interval is 6h and
        // the result is false. After 6h the result is true. From 3 failures on, the wait is 24h.
        val interval = if (fails < 3) BACKOFF_FAILURE else INTERVAL_SUCCESS
        // If no attempt was ever recorded (the value is 0), polling is due at once.
        return lastAttempt <= 0 || now - lastAttempt >= interval
    }

    /** 设置 tab 上次已看到的 versionCode. */
    fun settingsTabSeen(): Int = sp.getInt(KEY_SEEN_SETTINGS, 0)
    /**
     * Each screen keeps its own seen version code, apart from the manifest keys.
     */
    fun markSettingsTabSeen(versionCode: Int) =
        sp.edit().putInt(KEY_SEEN_SETTINGS, versionCode).apply()

    fun aboutSeen(): Int = sp.getInt(KEY_SEEN_ABOUT, 0)
    fun markAboutSeen(versionCode: Int) =
        sp.edit().putInt(KEY_SEEN_ABOUT, versionCode).apply()

    /** 待安装 APK 的路径. */
    fun pendingApkPath(): String? = sp.getString(KEY_PENDING_APK, null)
    /**
     * Passing null removes the key, so pendingApkPath then returns null.
     */
    fun setPendingApkPath(path: String?) =
        sp.edit().putString(KEY_PENDING_APK, path).apply()

    /**
     * This wipes every key, including the throttle timestamps and the URL override, so the next
     * isDue returns true.
     */
    fun clearAll() = sp.edit().clear().apply()

    /** 清单拉取地址的覆盖值；空白视为未设置. */
    fun debugManifestUrlOverride(): String? =
        sp.getString(KEY_DEBUG_URL, null)?.takeIf { it.isNotBlank() }

    /**
     * A null removes the key. A blank value is stored but reads back as null.
     */
    fun setDebugManifestUrlOverride(url: String?) =
        sp.edit().putString(KEY_DEBUG_URL, url).apply()

    private fun splitLines(raw: String?): List<String> =
        raw?.split('\n')?.map { it.trim() }?.filter { it.isNotEmpty() } ?: emptyList()

    companion object {
        private const val PREFS = "valbero_update"
        private const val KEY_CODE = "latest_version_code"
        private const val KEY_NAME = "latest_version_name"
        private const val KEY_URL = "latest_apk_url"
        private const val KEY_SIZE = "latest_size"
        private const val KEY_SHA = "latest_sha256"
        private const val KEY_LOG_ZH = "latest_log_zh"
        private const val KEY_LOG_EN = "latest_log_en"
        private const val KEY_PUBLISHED = "latest_published_at"
        private const val KEY_LAST_SUCCESS = "last_success_at"
        private const val KEY_LAST_ATTEMPT = "last_attempt_at"
        private const val KEY_FAILS = "fail_count"
        private const val KEY_SEEN_SETTINGS = "settings_tab_seen_version"
        private const val KEY_SEEN_ABOUT = "about_seen_version"
        private const val KEY_PENDING_APK = "pending_apk_path"
        private const val KEY_DEBUG_URL = "debug_manifest_url"

        // Both values are in milliseconds: 86,400,000 for 24h and 21,600,000 for 6h.
        const val INTERVAL_SUCCESS = 24 * 60 * 60 * 1000L
        const val BACKOFF_FAILURE = 6 * 60 * 60 * 1000L
    }
}
