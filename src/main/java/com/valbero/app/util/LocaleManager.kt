/*
 * Stores the user's language choice in private SharedPreferences and builds a Context whose
 * resources use that locale. applyToContext reads the choice when it is called, so a newly saved
 * choice appears only in contexts wrapped afterwards.
 */
package com.valbero.app.util

import android.content.Context
import android.content.res.Configuration
import com.valbero.app.R
import java.util.Locale

/**
 * 应用内多语言管理器：
 *  - 默认跟随系统（FOLLOW_SYSTEM）
 *  - 用户可在「设置」中显式选择 zh / en
 *  - 选择后通过 Configuration 覆写当前 Context，确保 stringResource(R.xxx) 立刻生效
 *
 * 切换流程：
 *  1. 用户选择 → setChoice() 持久化
 *  2. applyToContext() 在 Activity.attachBaseContext 中调用，
 *     重新创建带目标 Locale 的 Configuration
 *
 * 支持语言 K V：
 *  - "system"：跟随系统
 *  - "zh"：简体中文
 *  - "en"：English
 */
object LocaleManager {

    private const val PREFS_NAME = "valbero_locale"
    private const val KEY_LANGUAGE = "lang"

    const val FOLLOW_SYSTEM = "system"

    /** 受支持语言（不含 system） */
    val supportedLanguages: List<String> = listOf("zh", "en")

    /** 读取用户当前选择；默认 [FOLLOW_SYSTEM] */
    fun getChoice(context: Context): String {
        val sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // A missing key gives FOLLOW_SYSTEM, and the elvis also covers a stored null.
        return sp.getString(KEY_LANGUAGE, FOLLOW_SYSTEM) ?: FOLLOW_SYSTEM
    }

    /** 写入用户选择 */
    fun setChoice(context: Context, choice: String) {
        // apply() updates the in-memory preferences at once and writes to disk later, so an
        // immediate getChoice already sees the new value.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_LANGUAGE, choice)
            .apply()
    }

    /** 是否为「跟随系统」 */
    fun isFollowSystem(context: Context): Boolean = getChoice(context) == FOLLOW_SYSTEM

    /**
     * 把当前 [Context] 包装成换语言后的新 Context。
     * 用法：在 Activity.attachBaseContext 中 super.attachBaseContext(LocaleManager.applyToContext(newBase))
     */
    fun applyToContext(base: Context): Context {
        val choice = getChoice(base)
        // Following the system returns base untouched, keeping the device locale.
        if (choice == FOLLOW_SYSTEM) return base
        val locale = Locale.forLanguageTag(choice)
        // Copies base's configuration so that only the locale changes and base stays unmodified.
        val config = Configuration(base.resources.configuration).also {
            it.setLocale(locale)
        }
        return base.createConfigurationContext(config)
    }

    /** 把语言码映射到显示用的语言名称；未知语言码用该语言自身的名称显示 */
    fun displayNameOf(context: Context, choice: String): String = when (choice) {
        // Unknown codes show in their own language, e.g. "fr" becomes "français".
        FOLLOW_SYSTEM -> context.getString(R.string.language_follow_system)
        "zh" -> context.getString(R.string.language_zh)
        "en" -> context.getString(R.string.language_en)
        else -> Locale.forLanguageTag(choice).getDisplayName(Locale.forLanguageTag(choice))
    }
}
