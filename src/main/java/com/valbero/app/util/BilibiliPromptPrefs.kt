package com.valbero.app.util

import android.content.Context
import com.valbero.app.ValbeRoApp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Remembers the day the Bilibili login prompt was last shown, so it shows at most once a day. */
object BilibiliPromptPrefs {
    private const val PREFS_NAME = "valbero_bilibili_prompt"
    private const val KEY_DAY = "prompted_day"

    private fun today(): String = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())

    private fun prefs() = ValbeRoApp.instance.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun shouldPromptToday(): Boolean = prefs().getString(KEY_DAY, null) != today()

    fun markPromptedToday() { prefs().edit().putString(KEY_DAY, today()).apply() }
}
