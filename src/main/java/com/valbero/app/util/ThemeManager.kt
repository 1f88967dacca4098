/*
 * Persists the theme mode in private SharedPreferences and mirrors it in a Compose MutableState.
 * getMode loads the stored value once and then serves the cached value, while setMode writes both,
 * so composables that read getMode recompose when the mode changes.
 */
package com.valbero.app.util

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.valbero.app.R

/**
 * 主题模式管理器：
 *  - [MODE_SYSTEM]：跟随系统深色/浅色（默认）
 *  - [MODE_LIGHT]：强制浅色
 *  - [MODE_DARK]：强制深色
 *
 * 内部维护一个 [MutableState] 缓存当前模式，首次读取时从 SharedPreferences 加载。
 *
 * [displayNameOf] 对已知模式返回资源字符串（theme_mode_*），
 * 对未知模式返回原始模式键。
 */
object ThemeManager {

    private const val PREFS_NAME = "valbero_theme"
    private const val KEY_MODE = "mode"

    const val MODE_SYSTEM = "system"
    const val MODE_LIGHT = "light"
    const val MODE_DARK = "dark"

    // 当前模式缓存；null 表示尚未从 SharedPreferences 读取
    private val modeState: MutableState<String?> = mutableStateOf<String?>(null)

    fun getMode(context: Context): String {
        val cached = modeState.value
        // Once the value is loaded, the preferences are not read again; only setMode changes what
        // this returns.
        if (cached != null) return cached
        val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // An absent key defaults to MODE_SYSTEM, which is then cached like a stored value.
        return (sp.getString(KEY_MODE, MODE_SYSTEM) ?: MODE_SYSTEM).also {
            modeState.value = it
        }
    }

    fun setMode(context: Context, mode: String) {
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_MODE, mode)
            .apply()
        // Any string is accepted here, and displayNameOf shows an unknown one as is.
        modeState.value = mode
    }

    /** 返回与 theme_mode_* 字符串资源对应的显示名称 */
    fun displayNameOf(context: Context, mode: String): String = when (mode) {
        MODE_LIGHT -> context.getString(R.string.theme_mode_light)
        MODE_DARK -> context.getString(R.string.theme_mode_dark)
        MODE_SYSTEM -> context.getString(R.string.theme_mode_system)
        else -> mode
    }
}
