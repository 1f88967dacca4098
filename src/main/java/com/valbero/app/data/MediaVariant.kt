/*
 * Describes one media encoding and derives from it, on each read, the stream format, the codec
 * family and a resolution that falls back to the URL when no width or height was given.
 */
package com.valbero.app.data

/**
 * One downloadable encoding of a post's media.
 *
 * @property bitrate Bits/sec, or null when unknown.
 * @property contentType MIME type, e.g. "video/mp4", "application/x-mpegURL".
 * @property url The fetchable media URL.
 * @property width Variant resolution width in pixels, or null when unknown.
 * @property height Variant resolution height in pixels, or null when unknown.
 * @property fps Variant frame rate, or null when unknown.
 * @property codec Codec string, e.g. `"avc1"`, `"hev1"`, `"hvc1"`, `"av01"`, or null when unknown.
 * @property backupUrls Backup URLs for this variant.
 */
data class MediaVariant(
    val bitrate: Long?,
    val contentType: String,
    val url: String,
    val width: Int? = null,
    val height: Int? = null,
    val fps: Int? = null,
    val codec: String? = null,
    val backupUrls: List<String> = emptyList(),
) {
    /** True for HEVC variants. */
    val isHevc: Boolean get() = CodecSupport.isHevc(codec)

    /** True for AV1 variants. */
    val isAv1: Boolean get() = CodecSupport.isAv1(codec)

    /**
     * Matching ignores case, so a content type of "application/x-mpegURL" or any URL containing
     * ".m3u8" counts as a playlist.
     */
    val isM3U8: Boolean get() =
        contentType.contains("mpegurl", ignoreCase = true) ||
        contentType.contains("x-mpegurl", ignoreCase = true) ||
        url.contains(".m3u8", ignoreCase = true)

    /**
     * Playlists are excluded, so a variant typed "application/x-mpegURL" whose URL also contains
     * ".mp4" reads as M3U8, not MP4.
     */
    val isMp4: Boolean get() =
        (contentType.contains("mp4", ignoreCase = true) || url.contains(".mp4", ignoreCase = true)) &&
        !isM3U8

    /**
     * Resolved resolution width/height. Prefers [width]/[height]; otherwise extracts the
     * numbers from a `WxH` segment in the URL. Null when neither source is available.
     */
    val resW: Int? get() = width ?: RES_REGEX.find(url)?.groupValues?.get(1)?.toIntOrNull()
    /**
     * With height null and URL ".../640x360/a.mp4", the second group gives 360; each getter runs
     * the regex again.
     */
    val resH: Int? get() = height ?: RES_REGEX.find(url)?.groupValues?.get(2)?.toIntOrNull()

    /**
     * An unknown dimension counts as 0, so the product is 0 then; 1280x720 gives 921600.
     */
    internal val pixels: Int get() = (resW ?: 0) * (resH ?: 0)

    companion object {
        // Only the first match is used, with each side two to five digits.
        private val RES_REGEX = Regex("""(\d{2,5})x(\d{2,5})""")
    }
}
