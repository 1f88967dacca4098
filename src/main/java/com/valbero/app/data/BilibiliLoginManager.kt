/*
 * Captures the session cookies a WebView login leaves in the shared cookie jar, saves them through
 * BilibiliLoginStore, and expires them again on logout. captureAndSave merges cookies from several
 * hosts, requires a SESSDATA value, and stores the whole header along with the DedeUserID value.
 * refreshProfile then sends the stored header to fetch the nav profile and merges the result into
 * the store. logout expires the browser cookies before clearing the store, because
 * clearBrowserCookies reads cookie names from the session that is still stored.
 */
package com.valbero.app.data

import android.content.Context
import android.webkit.CookieManager
import com.valbero.app.ValbeRoApp
import com.valbero.app.util.Analytics

class BilibiliLoginManager(
    private val context: Context,
    private val loginStore: BilibiliLoginStore
) {
    fun loginUrl(): String = "https://passport.bilibili.com/login"

    /**
     * True only when the merged header holds a non-blank SESSDATA value.
     */
    fun hasAuthCookie(): Boolean = extract(currentCookies(), "SESSDATA") != null

    fun captureAndSave(): Boolean {
        val cookies = currentCookies()
        val sessdata = extract(cookies, "SESSDATA") ?: return false
        // This is read before saving, so the login event fires only on the first capture and not
        // when an existing session is captured again.
        val wasLoggedIn = loginStore.isLoggedIn()
        loginStore.save(
            cookieHeader = cookies,
            userId = extract(cookies, "DedeUserID")
        )
        if (!wasLoggedIn) {
            Analytics.track("login_success", "account_hash" to Analytics.accountHash(sessdata))
        }
        return true
    }

    /**
     * Returns false without a network call when no session is stored, and also when fetchNav
     * yields null.
     */
    suspend fun refreshProfile(): Boolean {
        val session = loginStore.session.value ?: return false
        val profile = BilibiliClient.fetchNav(
            okHttp = ValbeRoApp.instance.okHttp,
            cookieHeader = session.cookieHeader
        ) ?: return false
        loginStore.updateProfile(
            userId = profile.userId,
            userName = profile.userName,
            vipLabel = profile.vipLabel
        )
        return true
    }

    fun logout() {
        // The order matters: clearBrowserCookies reads names from the stored header, which
        // loginStore.logout then removes.
        clearBrowserCookies()
        loginStore.logout()
    }

    private fun clearBrowserCookies() {
        // Names come from the stored header plus a fixed list, so the listed cookies are expired
        // even when the header lacks them; the set drops duplicates.
        val names = buildSet {
            loginStore.session.value?.cookieHeader
                ?.split(";")
                ?.mapNotNull { part -> part.substringBefore('=').trim().takeIf(String::isNotBlank) }
                ?.forEach(::add)
            addAll(
                listOf(
                    "SESSDATA",
                    "bili_jct",
                    "DedeUserID",
                    "DedeUserID__ckMd5",
                    "sid",
                    "buvid3",
                    "buvid4",
                    "b_nut",
                    "buvid_fp",
                    "_uuid",
                    "b_lsid"
                )
            )
        }

        val cookieManager = CookieManager.getInstance()
        // Expire every known cookie name on each Bilibili host.
        listOf(
            "https://www.bilibili.com",
            "https://api.bilibili.com",
            "https://passport.bilibili.com"
        ).forEach { url ->
            names.forEach { name ->
                runCatching {
                    // An empty value with Max-Age=0 expires the cookie. runCatching swallows a
                    // failure on one cookie so the remaining names and hosts are still processed.
                    cookieManager.setCookie(
                        url,
                        "$name=; Max-Age=0; Path=/; Domain=.bilibili.com"
                    )
                }
            }
        }
        cookieManager.flush()
    }

    private fun currentCookies(): String {
        val cookieManager = CookieManager.getInstance()
        // Pending cookie writes are flushed before reading.
        cookieManager.flush()
        val urls = listOf(
            "https://www.bilibili.com",
            "https://api.bilibili.com",
            "https://passport.bilibili.com",
            "https://b23.tv"
        )
        // Merge cookies from all hosts; a later host overrides an earlier value of the same name.
        val values = linkedMapOf<String, String>()
        urls.forEach { url ->
            val raw = cookieManager.getCookie(url).orEmpty()
            raw.split(";").forEach { item ->
                val trimmed = item.trim()
                if (trimmed.isBlank()) return@forEach
                val idx = trimmed.indexOf('=')
                // Skips items with no '=' or with nothing before it, such as "flag" or "=abc".
                if (idx <= 0) return@forEach
                val key = trimmed.substring(0, idx).trim()
                val value = trimmed.substring(idx + 1).trim()
                if (key.isBlank()) return@forEach
                values[key] = value
            }
        }
        // Example: www gives "a=1; b=2" and api gives "b=3", which yields "a=1; b=3", keeping the
        // order in which each name first appeared.
        return values.entries.joinToString("; ") { "${it.key}=${it.value}" }
    }

    /**
     * The match needs the exact name followed by '=', so "SESSDATA" does not match "SESSDATA2=x".
     * substringAfter splits at the first '=', so a value that contains '=' stays whole. A blank
     * value counts as absent.
     */
    private fun extract(cookieHeader: String, key: String): String? {
        return cookieHeader.split(";")
            .map { it.trim() }
            .firstOrNull { it.startsWith("$key=") }
            ?.substringAfter("=")
            ?.takeIf { it.isNotBlank() }
    }
}
