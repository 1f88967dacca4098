/*
 * Resolves a Toutiao or Xigua video from its public page. Toutiao's page carries its state as
 * URL-encoded JSON in the RENDER_DATA script (data.initialVideo); Xigua's carries
 * window._SSR_HYDRATED_DATA (anyVideo.gidInformation.packerData.video), whose play URLs are
 * base64. Short links are followed to the video URL first.
 */
package com.valbero.app.data

import android.util.Base64
import java.net.URLDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject

object ByteVideoClient {

    /** @throws XApiClient.ApiException when the video can't be resolved or has no play URL. */
    suspend fun fetch(
        client: OkHttpClient,
        link: String,
        platform: Platform,
        includeImages: Boolean,
    ): TweetInfo = withContext(Dispatchers.IO) {
        // Only XIGUA takes the Xigua path; any other platform value is handled as Toutiao for the
        // id parser, the page URL and the state source.
        val xigua = platform == Platform.XIGUA
        val tag = if (xigua) "xigua" else "toutiao"
        val idOf: (String) -> String? = if (xigua) PlatformLink::xiguaId else PlatformLink::toutiaoId
        // When the link has no id, it is fetched and only the URL reached after redirects is
        // searched; the body of that request is discarded.
        val id = idOf(link) ?: idOf(ClientHttp.get(client, link, tag).first)
            ?: throw XApiClient.ApiException(404, "$tag video id not found")
        val page = if (xigua) "https://www.ixigua.com/$id" else "https://www.toutiao.com/video/$id/"
        val html = ClientHttp.get(client, page, tag).second
        val video = if (xigua) {
            ClientHttp.jsonAfter(html, "window._SSR_HYDRATED_DATA")?.optJSONObject("anyVideo")
                ?.optJSONObject("gidInformation")?.optJSONObject("packerData")?.optJSONObject("video")
        } else {
            // The capture stops at the first '<', which works because the script body is
            // URL-encoded. Decoding or parsing failures give null and so the 404 below.
            Regex("""<script id="RENDER_DATA" type="application/json">([^<]+)</script>""").find(html)
                ?.let { runCatching { JSONObject(URLDecoder.decode(it.groupValues[1], "UTF-8")) }.getOrNull() }
                ?.optJSONObject("data")?.optJSONObject("initialVideo")
        } ?: throw XApiClient.ApiException(404, "$tag video not found")
        parse(id, video, platform, tag)
    }

    /**
     * Builds the TweetInfo from the video object that either page yields; both page shapes are
     * read by trying each platform's field names in turn.
     */
    private fun parse(id: String, v: JSONObject, platform: Platform, tag: String): TweetInfo {
        // Toutiao lists its qualities in videoPlayInfo.video_list; Xigua keys them video_1.. in
        // videoResource.normal.video_list.
        val entries = v.optJSONObject("videoPlayInfo")?.optJSONArray("video_list")
            ?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it) } }
            ?: v.optJSONObject("videoResource")?.optJSONObject("normal")?.optJSONObject("video_list")
                ?.let { o -> o.keys().asSequence().mapNotNull { o.optJSONObject(it) }.toList() }
            ?: emptyList()
        // Bitrate, size and codec sit in video_meta when the entry has one, otherwise on the entry
        // itself.
        val variants = entries.mapNotNull { e ->
            val meta = e.optJSONObject("video_meta") ?: e
            // An entry whose main_url can't be read as a play URL is dropped; only backup_url_1 is
            // kept as a backup.
            MediaVariant(
                bitrate = meta.optLong("bitrate").takeIf { it > 0 },
                contentType = "video/mp4",
                url = playUrl(e.optString("main_url")) ?: return@mapNotNull null,
                width = meta.optInt("vwidth").takeIf { it > 0 },
                height = meta.optInt("vheight").takeIf { it > 0 },
                // bytevc1 is ByteDance's name for HEVC.
                codec = meta.optString("codec_type").let { if (it == "bytevc1") "hev1" else it.ifBlank { null } },
                backupUrls = listOfNotNull(playUrl(e.optString("backup_url_1"))),
            )
        }
        if (variants.isEmpty()) throw XApiClient.ApiException(404, "$tag video has no play url")
        // The camelCase field is tried before the snake_case one, here and for userId, avatarUrl
        // and the poster.
        val user = v.optJSONObject("userInfo") ?: v.optJSONObject("user_info")
        // Both times are seconds; when neither is present, seconds is 0 and createdAt comes out
        // null.
        val seconds = v.optLong("publishTime").takeIf { it > 0 } ?: v.optLong("video_publish_time")
        // The variants keep page order and are not sorted; only the aspect ratio is taken from the
        // entry with the most pixels.
        val best = variants.maxByOrNull { it.pixels }
        return TweetInfo(
            id = id,
            authorName = user?.optString("name").orEmpty(),
            screenName = (user?.optString("userId")?.ifBlank { null } ?: user?.optString("user_id")).orEmpty(),
            avatarUrl = (user?.optString("avatarUrl")?.ifBlank { null } ?: user?.optString("avatar_url")).orEmpty(),
            createdAt = ClientHttp.createdAt(seconds * 1000),
            text = v.optString("title"),
            videos = listOf(
                VideoMedia(
                    index = 0,
                    posterUrl = (v.optString("coverUrl").ifBlank { v.optString("poster_url") }).ifBlank { null },
                    durationMs = (v.optDouble("video_duration", v.optDouble("duration", 0.0)) * 1000).toLong().takeIf { it > 0 },
                    aspectRatioW = best?.width,
                    aspectRatioH = best?.height,
                    variants = variants,
                ),
            ),
            platform = platform,
        )
    }

    /** A play URL as given, or decoded when the page gives it in base64; null when blank. */
    private fun playUrl(raw: String): String? = when {
        // A URL that already starts with http is used as is. Anything else is base64-decoded and
        // must then start with http; a decode failure gives null.
        raw.startsWith("http") -> raw
        raw.isBlank() -> null
        else -> runCatching { String(Base64.decode(raw, Base64.DEFAULT)) }.getOrNull()?.takeIf { it.startsWith("http") }
    }
}
