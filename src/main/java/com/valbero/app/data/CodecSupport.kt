/*
 * Probes the platform decoder list lazily, once per process, to report whether HEVC and AV1
 * decoders exist, and falls back to false if querying fails. The helper functions classify codec
 * or MIME strings by case-insensitive substring match, covering names such as hvc1, hev1 and av01.
 */
package com.valbero.app.data

import android.media.MediaCodecList

/**
 * Runtime video-codec support, derived from the live platform decoder list.
 * Computed once per process and never throws.
 */
object CodecSupport {

    /**
     * Encoders are skipped because only decoding matters. Any exception while listing codecs
     * yields false.
     */
    val supportsHevc: Boolean by lazy {
        runCatching {
            val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            list.codecInfos.any { info ->
                !info.isEncoder && info.supportedTypes.any { it.equals("video/hevc", ignoreCase = true) }
            }
        }.getOrDefault(false)
    }

    val supportsAv1: Boolean by lazy {
        runCatching {
            val list = MediaCodecList(MediaCodecList.REGULAR_CODECS)
            // Both the "video/av01" and "video/av1" MIME spellings count as AV1.
            list.codecInfos.any { info ->
                !info.isEncoder &&
                    info.supportedTypes.any { it.equals("video/av01", true) || it.equals("video/av1", true) }
            }
        }.getOrDefault(false)
    }

    /** True if this MIME/codec string is an HEVC variant. */
    fun isHevc(codec: String?): Boolean =
        !codec.isNullOrBlank() && codec.lowercase().let { it.contains("hevc") || it.contains("h265") || it.contains("hvc1") || it.contains("hev1") }

    /** True if this MIME/codec string is an AV1 variant. */
    fun isAv1(codec: String?): Boolean =
        !codec.isNullOrBlank() && codec.lowercase().let { it.contains("av01") || it.contains("av1") }
}
