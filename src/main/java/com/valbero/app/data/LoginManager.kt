/*
 * Turns the WebView cookie jar or pasted text into a stored session. captureAndSave and
 * importCookies both pull auth_token and ct0 out of a semicolon-separated string with extract,
 * then pass them to LoginStore.save. Each reports login_success only if no session existed
 * beforehand.
 */
package com.valbero.app.data

import android.content.Context
import android.webkit.CookieManager
import com.valbero.app.util.Analytics

/**
 * Imports the X.com session. Two ways to get in, same result:
 *  - a `auth_token=...; ct0=...` string (from the login WebView cookie jar, or pasted)
 *  - a bare `auth_token` value
 */
class LoginManager(
    private val context: Context,
    private val loginStore: LoginStore,
) {
    fun loginUrl(): String = "https://x.com/i/flow/login?redirect_after_login=%2Fhome"

    /** Does the platform WebView cookie jar already hold a logged-in X session? */
    fun hasAuthCookie(): Boolean = extract(currentCookies(), "auth_token") != null

    /** Reads the X.com cookie jar and persists it. Returns true when an auth_token was found. */
    fun captureAndSave(): Boolean {
        val cookies = currentCookies()
        val auth = extract(cookies, "auth_token") ?: return false
        val ct0 = extract(cookies, "ct0")
        // Read before save, because save makes isLoggedIn true; saving over an existing session
        // stores the new cookies but sends no second login_success.
        val first = !loginStore.isLoggedIn()
        loginStore.save(auth, ct0)
        if (first) Analytics.track("login_success", "account_hash" to Analytics.accountHash(auth))
        return true
    }

    /**
     * Imports a session typed as `auth_token=...; ct0=...` or just the bare auth_token value.
     * Returns true on success.
     */
    fun importCookies(raw: String): Boolean {
        val cookies = raw.trim()
        if (cookies.isBlank()) return false
        // Accept a full cookie string, or a lone auth_token value.
        val auth = if ("=" in cookies) extract(cookies, "auth_token") else cookies
        if (auth.isNullOrBlank()) return false
        val ct0 = extract(cookies, "ct0") // null for a bare auth_token
        val first = !loginStore.isLoggedIn()
        loginStore.save(auth, ct0)
        if (first) Analytics.track("login_success", "account_hash" to Analytics.accountHash(auth))
        return true
    }

    fun logout() = loginStore.logout()

    private fun currentCookies(): String {
        val jar = CookieManager.getInstance()
        return buildString {
            append(jar.getCookie("https://x.com") ?: "")
            // Keeps the two domains' cookie lists apart; an empty jar just leaves a blank segment
            // that extract skips.
            append("; ")
            append(jar.getCookie("https://twitter.com") ?: "")
        }
    }

    /**
     * Segments are trimmed and must start with 'key=', so 'xct0=1' never matches ct0; the first
     * match wins and an empty value returns null.
     */
    private fun extract(cookies: String, key: String): String? =
        cookies.split(";")
            .asSequence()
            .map { it.trim() }
            .firstOrNull { it.startsWith("$key=") }
            ?.substringAfter("=")
            ?.takeIf { it.isNotBlank() }
}
