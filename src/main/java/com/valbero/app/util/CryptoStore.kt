/*
 * Encrypted key-value preferences: each value is sealed with AES-GCM under one app key before it
 * goes into a private SharedPreferences file. The app key lives in a private file of its own,
 * since the host (Robolectric) has no Android keystore provider.
 */
package com.valbero.app.util

import android.content.Context
import android.util.Base64
import java.io.File
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object CryptoStore {

    private const val KEY_FILE = "valbero_store.key"
    private const val IV_BYTES = 12

    @Volatile private var appKey: SecretKeySpec? = null

    private fun key(context: Context): SecretKeySpec = appKey ?: synchronized(this) {
        appKey ?: run {
            val f = File(context.noBackupFilesDir, KEY_FILE)
            val raw = if (f.length() == 32L) f.readBytes()
            else ByteArray(32).also { SecureRandom().nextBytes(it); f.writeBytes(it) }
            SecretKeySpec(raw, "AES").also { appKey = it }
        }
    }

    class Prefs(context: Context, name: String) {
        private val app = context.applicationContext
        private val sp = app.getSharedPreferences(name, Context.MODE_PRIVATE)

        fun get(key: String): String? {
            val stored = sp.getString(key, null) ?: return null
            return try {
                val bytes = Base64.decode(stored, Base64.NO_WRAP)
                val c = Cipher.getInstance("AES/GCM/NoPadding")
                c.init(Cipher.DECRYPT_MODE, key(app), GCMParameterSpec(128, bytes, 0, IV_BYTES))
                String(c.doFinal(bytes, IV_BYTES, bytes.size - IV_BYTES), Charsets.UTF_8)
            } catch (e: Exception) {
                null
            }
        }

        /** A null value removes the key. */
        fun put(key: String, value: String?) {
            if (value == null) { sp.edit().remove(key).apply(); return }
            val iv = ByteArray(IV_BYTES).also { SecureRandom().nextBytes(it) }
            val c = Cipher.getInstance("AES/GCM/NoPadding")
            c.init(Cipher.ENCRYPT_MODE, key(app), GCMParameterSpec(128, iv))
            val sealed = iv + c.doFinal(value.toByteArray(Charsets.UTF_8))
            sp.edit().putString(key, Base64.encodeToString(sealed, Base64.NO_WRAP)).apply()
        }

        fun clear() { sp.edit().clear().apply() }
    }
}
