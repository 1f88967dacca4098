package com.valbero.app.util

import android.content.Context

/** Download settings kept in private SharedPreferences. */
object DownloadPrefs {
    private const val PREFS_NAME = "valbero_download"
    private const val KEY_IMAGES = "download_images"

    /** Whether a post's photos are listed and downloaded besides its videos; on by default. */
    fun isImageDownloadEnabled(context: Context): Boolean =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getBoolean(KEY_IMAGES, true)

    fun setImageDownloadEnabled(context: Context, enabled: Boolean) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putBoolean(KEY_IMAGES, enabled).apply()
    }
}
