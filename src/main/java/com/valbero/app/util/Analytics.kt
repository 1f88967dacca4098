/*
 * Usage analytics, sent only with the user's consent. The consent decision is kept in private
 * preferences; track hands an event to the analytics service, which here is a plain stand-in that
 * writes the event to the log (no analytics SDK is part of the app).
 */
package com.valbero.app.util

import android.content.Context
import android.util.Log
import com.valbero.app.ValbeRoApp
import com.valbero.app.data.Platform
import java.security.MessageDigest

object Analytics {
    private const val PREFS_NAME = "valbero_analytics"
    private const val KEY_CONSENT = "consent"
    private const val TAG = "Analytics"

    private fun prefs() = ValbeRoApp.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun isDecided(): Boolean = prefs().contains(KEY_CONSENT)

    fun isGranted(): Boolean = prefs().getBoolean(KEY_CONSENT, false)

    fun grant() { prefs().edit().putBoolean(KEY_CONSENT, true).apply() }

    fun revoke() { prefs().edit().putBoolean(KEY_CONSENT, false).apply() }

    /** Sends nothing unless consent was granted; null values are left out. */
    fun track(event: String, vararg params: Pair<String, Any?>) {
        if (!isGranted()) return
        val fields = params.filter { it.second != null }.joinToString(", ") { "${it.first}=${it.second}" }
        Log.i(TAG, "$event {$fields}")
    }

    /** The public web address of a post, from its platform, author handle and id. */
    fun postLink(platform: Platform, screenName: String, id: String): String = when (platform) {
        Platform.X -> "https://x.com/${screenName.ifBlank { "i" }}/status/$id"
        Platform.DOUYIN -> "https://www.douyin.com/video/$id"
        Platform.KUAISHOU -> "https://www.kuaishou.com/short-video/$id"
        Platform.TIKTOK -> "https://www.tiktok.com/@$screenName/video/$id"
        Platform.WEIBO -> "https://m.weibo.cn/detail/$id"
        Platform.BILIBILI -> "https://www.bilibili.com/video/$id"
        Platform.XIAOHONGSHU -> "https://www.xiaohongshu.com/explore/$id"
        Platform.TOUTIAO -> "https://www.toutiao.com/video/$id/"
        Platform.XIGUA -> "https://www.ixigua.com/$id"
        Platform.ACFUN -> "https://www.acfun.cn/v/ac$id"
        Platform.PINTEREST -> "https://www.pinterest.com/pin/$id/"
        Platform.BLUESKY -> "https://bsky.app/profile/$screenName/post/$id"
        Platform.HAIKAN -> "https://haokan.baidu.com/v?vid=$id"
    }

    fun platformSlug(platform: Platform): String = platform.name.lowercase()

    /** A one-way digest of an account credential, so events can tell accounts apart without it. */
    fun accountHash(secret: String): String =
        MessageDigest.getInstance("SHA-256").digest(secret.toByteArray(Charsets.UTF_8))
            .take(8).joinToString("") { "%02x".format(it) }
}
