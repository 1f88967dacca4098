/*
 * Keeps the login session in a CryptoStore.Prefs file and mirrors it in a StateFlow, so observers
 * see every save, profile update and logout. The flow is seeded from storage when the store is
 * built, and each write updates prefs first and then publishes the new value.
 */
package com.valbero.app.data

import android.content.Context
import com.valbero.app.util.CryptoStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class BilibiliLoginStore(context: Context) {
    private val prefs = CryptoStore.Prefs(context, "valbero_bilibili_login")
    /**
     * load() runs during initialization, so prefs must stay declared above this line.
     */
    private val _session = MutableStateFlow<BilibiliSession?>(load())
    val session: StateFlow<BilibiliSession?> = _session.asStateFlow()

    private fun load(): BilibiliSession? {
        val header = prefs.get(KEY_COOKIE)
        // A stored header without "SESSDATA=" is treated as logged out.
        if (header.isNullOrBlank() || !header.contains("SESSDATA=")) return null
        return BilibiliSession(
            cookieHeader = header,
            userId = prefs.get(KEY_USER_ID),
            userName = prefs.get(KEY_USER_NAME),
            vipLabel = prefs.get(KEY_VIP_LABEL)
        )
    }

    fun isLoggedIn(): Boolean = _session.value != null

    fun save(
        cookieHeader: String,
        userId: String?,
        userName: String? = null,
        vipLabel: String? = null
    ) {
        prefs.put(KEY_COOKIE, cookieHeader)
        prefs.put(KEY_USER_ID, userId)
        prefs.put(KEY_USER_NAME, userName)
        prefs.put(KEY_VIP_LABEL, vipLabel)
        _session.value = BilibiliSession(cookieHeader, userId, userName, vipLabel)
    }

    /**
     * Null arguments keep the current values. The call does nothing when no session exists, so a
     * profile fetch that finishes after logout cannot recreate a session.
     */
    fun updateProfile(userId: String?, userName: String?, vipLabel: String?) {
        val current = _session.value ?: return
        prefs.put(KEY_USER_ID, userId ?: current.userId)
        prefs.put(KEY_USER_NAME, userName ?: current.userName)
        prefs.put(KEY_VIP_LABEL, vipLabel ?: current.vipLabel)
        _session.value = current.copy(
            userId = userId ?: current.userId,
            userName = userName ?: current.userName,
            vipLabel = vipLabel ?: current.vipLabel
        )
    }

    fun logout() {
        // Removes every key in this prefs file, including the profile fields.
        prefs.clear()
        _session.value = null
    }

    companion object {
        private const val KEY_COOKIE = "cookie_header"
        private const val KEY_USER_ID = "user_id"
        private const val KEY_USER_NAME = "user_name"
        private const val KEY_VIP_LABEL = "vip_label"
    }
}
