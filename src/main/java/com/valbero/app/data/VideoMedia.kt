/*
 * Describes one video or GIF item with its playable variants and chooses what to play from them:
 * bestMp4 ranks the mp4 variants and steps down to a codec this device can decode, bestAudio picks
 * an audio stream, and bestPixels reports a size from bestMp4 or the native dimensions. Every
 * derived value is recomputed from the constructor fields on each read, so none of them is cached.
 */
package com.valbero.app.data

data class VideoMedia(
    val index: Int = 0,
    // GIF media carry kind = GIF; non-GIF videos keep the default kind = VIDEO.
    val kind: MediaKind = MediaKind.VIDEO,
    val posterUrl: String?,
    val durationMs: Long?,
    val aspectRatioW: Int?,
    val aspectRatioH: Int?,
    val variants: List<MediaVariant>,
    // Native (origin) width/height, when supplied. null if absent.
    val origWidth: Int? = null,
    val origHeight: Int? = null,
    // Audio-only variants. Not read by `bestMp4`/`hasM3U8`.
    val audioVariants: List<MediaVariant> = emptyList(),
) {
    /** True for kind=GIF. */
    val isGif: Boolean get() = kind == MediaKind.GIF

    /** True if any variant is an HLS m3u8 playlist. */
    val hasM3U8: Boolean get() = variants.any { it.isM3U8 }

    /** Convenience: pick the first m3u8 variant. */
    val m3u8: MediaVariant? get() = variants.firstOrNull { it.isM3U8 }

    /**
     * Codec-aware best mp4 variant.
     *
     * Strategy: rank ALL mp4 variants (resolution primary, bitrate/fps as
     * tiebreakers). If the top pick is HEVC AND [CodecSupport.supportsHevc]
     * is false, or AV1 AND [CodecSupport.supportsAv1] is false, try the best
     * variant this device can decode instead. If none can be decoded, fall
     * back to the all-codec top pick. Never returns null when mp4 variants
     * exist.
     */
    val bestMp4: MediaVariant? get() {
        val mp4s = variants.filter { it.isMp4 }
        if (mp4s.isEmpty()) return null
        // Pixels decide first, and bitrate and fps only break ties, with null counted as 0. For
        // example, 1280x720 at 800k ranks above 640x360 at 2M because 921600 is greater than
        // 230400.
        val sortKey = compareBy<MediaVariant>({ it.pixels }, { it.bitrate ?: 0L }, { it.fps ?: 0 })
        val rankedAll = mp4s.maxWithOrNull(sortKey)
        // Top pick codec unsupported on this device? Try capable mp4 tier.
        val topCodecOk = rankedAll != null && !rankedAll.isUnsupportedCodec()
        // This is the common path, where only the top pick's codec is checked.
        if (topCodecOk) return rankedAll
        // Variants with neither the HEVC flag nor the AV1 flag always count as decodable here.
        val capable = mp4s.filter { !it.isUnsupportedCodec() }
        if (capable.isNotEmpty()) {
            // There IS a capable mp4 — pick the best of that tier. Still
            // applies pixels × bitrate × fps ranking within the capable set.
            return capable.maxWithOrNull(sortKey)
        }
        // No capable mp4 at all. Surface the ranked-all pick even though it
        // may fail to decode on this device.
        return rankedAll
    }

    /** True if this variant's codec is HEVC or AV1 and this device can't
     *  decode it. */
    private fun MediaVariant.isUnsupportedCodec(): Boolean = when {
        this.isHevc && !CodecSupport.supportsHevc -> true
        this.isAv1 && !CodecSupport.supportsAv1 -> true
        else -> false
    }

    /**
     * Best audio stream from the audio variants — prefer AAC (`mp4a`);
     * fall back to any audio variant. Highest bitrate wins.
     */
    val bestAudio: MediaVariant? get() {
        // A null codec, or one not starting with mp4a in any letter case, is excluded from the AAC
        // tier.
        val aac = audioVariants.filter { it.codec?.startsWith("mp4a", ignoreCase = true) == true }
        // If there are no audio variants at all, the pool is empty and bestAudio returns null.
        val pool = aac.ifEmpty { audioVariants }
        return pool.maxByOrNull { it.bitrate ?: 0L }
    }

    /** Pixel count of [bestMp4], or the native size when that is unknown. */
    val bestPixels: Int get() {
        val mp4 = bestMp4
        // A chosen variant reporting 0 pixels is skipped in favour of the native size.
        if (mp4 != null && mp4.pixels > 0) return mp4.pixels
        // If either native dimension is missing, it counts as 0, so the result is 0.
        return (origWidth ?: 0) * (origHeight ?: 0)
    }
}
