/*
 * Turns HLS playlist text into lists of absolute URLs and picks which variant to use. parseMaster
 * reads a master playlist into a MasterInfo holding the variant streams and the audio renditions.
 * parseMedia reads a media playlist into its segment list and an optional init segment. Both pass
 * every URI through resolve against the playlist's own URL. pickBestStream chooses a variant from
 * the MasterInfo, and that variant's audioGroupId can then be passed to pickAudioGroup.
 */
package com.valbero.app.data

import java.net.URI

/**
 * Minimal M3U8 playlist parser. Parses #EXT-X-STREAM-INF and #EXT-X-MEDIA
 * attributes to pick the best variant matching device capabilities.
 */
object M3U8Parser {

    data class StreamVariant(
        val bandwidth: Long,
        val resolutionW: Int?,
        val resolutionH: Int?,
        val codecs: String?,
        val audioGroupId: String?,
        val uri: String,
        val frameRate: Double? = null
    ) {
        /**
         * Derived from codecs on each read, so a variant with null codecs is checked as null.
         */
        val isHevc: Boolean get() = CodecSupport.isHevc(codecs)
    }

    data class AudioGroup(
        val groupId: String,
        val uri: String,
        val bandwidth: Long
    )

    data class MasterInfo(
        val streams: List<StreamVariant>,
        val audioGroups: List<AudioGroup>,
        val baseUrl: String
    )

    fun resolve(url: String, base: String): String {
        if (url.startsWith("http://") || url.startsWith("https://")) return url
        return try {
            val u = URI(base)
            val basePath = u.toString().substringBeforeLast('/', "")
            if (url.startsWith("/")) {
                "${u.scheme}://${u.rawAuthority}$url"
            } else {
                "$basePath/$url"
            }
        } catch (e: Exception) {
            // This runs when the base cannot be parsed as a URI, and it always uses the directory
            // join, even for root-relative paths.
            val basePath = base.substringBeforeLast('/', "")
            "$basePath/$url"
        }
    }

    fun parseMaster(text: String, baseUrl: String): MasterInfo {
        val lines = text.lines()
        val streams = mutableListOf<StreamVariant>()
        val audioGroups = mutableListOf<AudioGroup>()

        // Holds the attributes of the latest STREAM-INF tag until the next URI line uses them.
        var currentStreamInf: Map<String, String>? = null

        for (line in lines) {
            val trimmed = line.trim()
            if (trimmed.startsWith("#EXT-X-STREAM-INF")) {
                currentStreamInf = parseAttributes(trimmed.removePrefix("#EXT-X-STREAM-INF:"))
                continue
            }
            if (trimmed.startsWith("#EXT-X-MEDIA:")) {
                val attrs = parseAttributes(trimmed.removePrefix("#EXT-X-MEDIA:"))
                val type = attrs["TYPE"] ?: ""
                if (type.equals("AUDIO", ignoreCase = true)) {
                    // Audio renditions with no URI are skipped, so only separately fetchable audio
                    // is listed.
                    val uri = attrs["URI"] ?: continue
                    val groupId = attrs["GROUP-ID"] ?: ""
                    val resolved = resolve(uri, baseUrl)
                    val bw = attrs["BANDWIDTH"]?.toLongOrNull() ?: 0L
                    audioGroups.add(AudioGroup(groupId, resolved, bw))
                }
                continue
            }
            // URI lines with no pending STREAM-INF are ignored.
            if (trimmed.isNotEmpty() && !trimmed.startsWith("#") && currentStreamInf != null) {
                val bw = currentStreamInf["BANDWIDTH"]?.toLongOrNull() ?: 0L
                val res = parseResolution(currentStreamInf["RESOLUTION"] ?: "")
                streams.add(
                    StreamVariant(
                        bandwidth = bw,
                        resolutionW = res.first,
                        resolutionH = res.second,
                        codecs = currentStreamInf["CODECS"],
                        audioGroupId = currentStreamInf["AUDIO"],
                        uri = resolve(trimmed, baseUrl),
                        frameRate = currentStreamInf["FRAME-RATE"]?.toDoubleOrNull()
                    )
                )
                // Clearing this pairs each STREAM-INF tag with exactly one URI line.
                currentStreamInf = null
            }
        }
        return MasterInfo(streams, audioGroups, baseUrl)
    }

    data class MediaPlaylist(
        val segments: List<String>,
        val initSegment: String? = null
    ) {
        /**
         * A playlist is treated as fragmented MP4 exactly when it has an EXT-X-MAP init segment.
         */
        val isFragmentedMp4: Boolean get() = initSegment != null
    }

    fun parseMedia(text: String, baseUrl: String): MediaPlaylist {
        val segments = mutableListOf<String>()
        var initSegment: String? = null
        for (line in text.lines()) {
            val trimmed = line.trim()
            if (trimmed.startsWith("#EXT-X-MAP:")) {
                val attrs = parseAttributes(trimmed.removePrefix("#EXT-X-MAP:"))
                val uri = attrs["URI"]
                if (!uri.isNullOrBlank()) {
                    // If there are several EXT-X-MAP tags, the last one wins.
                    initSegment = resolve(uri, baseUrl)
                }
                continue
            }
            if (trimmed.startsWith("#EXTINF")) continue
            if (trimmed.isNotEmpty() && !trimmed.startsWith("#")) {
                segments.add(resolve(trimmed, baseUrl))
            }
        }
        return MediaPlaylist(segments, initSegment)
    }

    fun pickBestStream(master: MasterInfo): StreamVariant? {
        if (master.streams.isEmpty()) return null
        // Ranked by pixel area, then bandwidth, then frame rate
        val qualityComparator = compareBy<StreamVariant>(
            { (it.resolutionW ?: 0) * (it.resolutionH ?: 0) },
            { it.bandwidth },
            { it.frameRate ?: 0.0 }
        )
        // A variant with no resolution has area 0. For example, 1920x1080 at 5 Mbps beats 1280x720
        // at 8 Mbps.
        var chosen = master.streams.maxWithOrNull(qualityComparator)
        if (chosen != null && chosen.isHevc && !CodecSupport.supportsHevc) {
            // If every variant is HEVC, the HEVC pick is kept.
            chosen = master.streams.filter { !it.isHevc }.maxWithOrNull(qualityComparator) ?: chosen
        }
        return chosen
    }

    fun pickAudioGroup(master: MasterInfo, groupId: String?): AudioGroup? {
        if (groupId == null) return null
        // Among the renditions in the group, the one with the highest bandwidth is chosen. If none
        // match, the result is null.
        return master.audioGroups.filter { it.groupId == groupId }.maxByOrNull { it.bandwidth }
    }

    private fun parseAttributes(s: String): Map<String, String> {
        val map = mutableMapOf<String, String>()
        // Group 3 is a quoted value, which may contain commas, as in CODECS="avc1,mp4a". Group 4
        // is an unquoted value, which ends at a comma. If a key appears twice, the later value
        // replaces the earlier one.
        val re = Regex("""([A-Z0-9-]+)=("([^"]*)"|([^,]*))""")
        for (m in re.findAll(s)) {
            val key = m.groupValues[1]
            val value = if (m.groupValues[3].isNotEmpty()) m.groupValues[3] else m.groupValues[4]
            map[key] = value
        }
        return map
    }

    private fun parseResolution(r: String): Pair<Int?, Int?> {
        val parts = r.lowercase().split("x")
        if (parts.size != 2) return Pair(null, null)
        // "1920x1080" gives (1920, 1080). A side that is not a number becomes null.
        return Pair(parts[0].trim().toIntOrNull(), parts[1].trim().toIntOrNull())
    }
}
