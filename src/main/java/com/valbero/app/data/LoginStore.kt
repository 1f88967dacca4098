/*
 * Keeps the session in encrypted prefs and in a StateFlow seeded from them at construction. save
 * and logout update both, so observers and isLoggedIn see the stored session after a restart.
 */
package com.valbero.app.data

import android.content.Context
import com.valbero.app.util.CryptoStore
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Persists the X.com login cookies (`auth_token` / `ct0`) and the account names
 * in encrypted prefs, and exposes the current session as a flow.
 */
class LoginStore(context: Context) {
    private val prefs = CryptoStore.Prefs(context, "valbero_login")
    /**
     * load runs during construction, so prefs must be declared above this line.
     */
    private val _session = MutableStateFlow(load())
    val session: StateFlow<LoginSession?> = _session.asStateFlow()

    /** Cached guest token, kept in memory only. */
    @Volatile
    var guestToken: String? = null

    @Volatile
    var guestTokenUses: Int = 0

    private fun load(): LoginSession? {
        // A missing or blank auth_token means logged out; the other keys may be absent.
        val auth = prefs.get(KEY_AUTH_TOKEN) ?: return null
        if (auth.isBlank()) return null
        return LoginSession(
            authToken = auth,
            ct0 = prefs.get(KEY_CT0),
            userName = prefs.get(KEY_USERNAME),
            screenName = prefs.get(KEY_SCREEN_NAME),
        )
    }

    fun isLoggedIn(): Boolean = _session.value != null

    fun save(authToken: String, ct0: String?, userName: String? = null, screenName: String? = null) {
        prefs.put(KEY_AUTH_TOKEN, authToken)
        // All four keys are written on every save, and the flow gets exactly the values passed in,
        // so LoginManager's saves publish null names.
        prefs.put(KEY_CT0, ct0)
        prefs.put(KEY_USERNAME, userName)
        prefs.put(KEY_SCREEN_NAME, screenName)
        _session.value = LoginSession(authToken, ct0, userName, screenName)
    }

    fun logout() {
        // Clears the whole prefs file, then publishes null so isLoggedIn turns false.
        prefs.clear()
        _session.value = null
    }

    companion object {
        private const val KEY_AUTH_TOKEN = "auth_token"
        private const val KEY_CT0 = "ct0"
        private const val KEY_USERNAME = "username"
        private const val KEY_SCREEN_NAME = "screen_name"
    }
}
