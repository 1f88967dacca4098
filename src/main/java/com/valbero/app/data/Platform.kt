package com.valbero.app.data

/** The platforms a link can come from; PlatformLink.route tells them apart. */
enum class Platform {
    X, DOUYIN, KUAISHOU, TIKTOK, WEIBO, BILIBILI, XIAOHONGSHU, TOUTIAO, XIGUA, ACFUN, PINTEREST, BLUESKY, HAIKAN
}
