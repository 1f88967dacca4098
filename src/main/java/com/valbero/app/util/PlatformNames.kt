/*
 * Maps each Platform value to its display-name string resource, and resolves that resource to text
 * for code outside composables.
 */
package com.valbero.app.util

import com.valbero.app.R
import com.valbero.app.ValbeRoApp
import com.valbero.app.data.Platform

/**
 * 平台显示名称资源映射（供 UI 层 stringResource 场景使用）。
 * 非 composable 场景请用 [of]。
 */
object PlatformNames {

    /**
     * There is no else branch, so adding a Platform value will not compile until it is mapped
     * here; of() resolves text through ValbeRoApp.instance rather than through a caller's Context.
     */
    fun res(platform: Platform): Int = when (platform) {
        Platform.X -> R.string.platform_x
        Platform.DOUYIN -> R.string.platform_douyin
        Platform.KUAISHOU -> R.string.platform_kuaishou
        Platform.TIKTOK -> R.string.platform_tiktok
        Platform.WEIBO -> R.string.platform_weibo
        Platform.BILIBILI -> R.string.platform_bilibili
        Platform.XIAOHONGSHU -> R.string.platform_xiaohongshu
        Platform.TOUTIAO -> R.string.platform_toutiao
        Platform.XIGUA -> R.string.platform_xigua
        Platform.ACFUN -> R.string.platform_acfun
        Platform.PINTEREST -> R.string.platform_pinterest
        Platform.BLUESKY -> R.string.platform_bluesky
        Platform.HAIKAN -> R.string.platform_haikan
    }

    /** 直接返回字符串，非 composable 用。 */
    fun of(platform: Platform): String = ValbeRoApp.instance.getString(res(platform))
}
