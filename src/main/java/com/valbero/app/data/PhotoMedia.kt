/*
 * Describes one photo of a post by position, URL and optional size.
 */
package com.valbero.app.data

data class PhotoMedia(
    val index: Int,
    val url: String,
    val width: Int?,
    val height: Int?
) {
    /** 从 URL 推断扩展名，默认 jpg */
    val extHint: String
        get() = when {
            // Checked in order, so a URL containing both suffixes gives png.
            url.contains(".png", ignoreCase = true) -> "png"
            url.contains(".webp", ignoreCase = true) -> "webp"
            else -> "jpg"
        }
}
