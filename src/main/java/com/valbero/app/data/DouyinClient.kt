package com.valbero.app.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches a public Douyin post from a share link or video link, resolving the
 * aweme id first and then reading the post detail.
 */
object DouyinClient {
    private const val DETAIL_URL = "https://api.amemv.com/aweme/v1/aweme/detail/"
    /**
     * Runs on the IO dispatcher because every step below uses blocking execute(). The id is
     * resolved first, then the detail is fetched, then it is parsed. Any ApiException from those
     * steps reaches the caller unchanged.
     */
    suspend fun fetch(client: OkHttpClient, link: String, includeImages: Boolean): TweetInfo = withContext(Dispatchers.IO) {
        val awemeId = resolveAwemeId(client, link)
        val aweme = fetchDetail(client, awemeId)
        parse(awemeId, aweme, includeImages)
    }
    /**
     * The link is parsed directly first, so a link that already carries the id needs no network
     * call. Otherwise it is fetched, and the id is looked for in three places in turn: the final
     * URL after redirects, a JSON key such as "aweme_id" in the body, and a /video/ path in the
     * body. Both regexes require at least 15 digits, so short numbers in the page never match.
     */
    private fun resolveAwemeId(client: OkHttpClient, link: String): String {
        PlatformLink.douyinId(link)?.let { return it }
        val req = Request.Builder().url(link)
            .header(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 13; 2210132C Build/TKQ1.220829.002) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/123.0.0.0 Mobile Safari/537.36",
            ).get().build()
        client.newCall(req).execute().use { resp ->
            // Short links redirect to a URL that usually carries the id.
            PlatformLink.douyinId(resp.request.url.toString())?.let { return it }
            // The body is read only when the final URL gave no id. A null body becomes an empty
            // string, so both regexes then simply fail.
            val body = resp.body?.string().orEmpty()
            Regex("\"(?:aweme_id|awemeId|item_id)\"\\s*:\\s*\"?(\\d{15,})")
                .find(body)?.groupValues?.get(1)?.let { return it }
            Regex("/(?:share/)?video/(\\d{15,})").find(body)?.groupValues?.get(1)
                ?.let { return it }
        }
        // Reached only when all three lookups fail; it is reported as 404 so callers treat it like
        // a missing post.
        throw XApiClient.ApiException(404, "douyin link without aweme id")
    }
    /**
     * Returns aweme_detail only when the HTTP call succeeds, the body parses as JSON and
     * status_code is exactly 0. A missing status_code defaults to -1 and is rejected.
     */
    private fun fetchDetail(client: OkHttpClient, awemeId: String): JSONObject {
        val url = "$DETAIL_URL?aweme_id=$awemeId" +
            "&aid=6383&device_platform=web&version_code=190500&version_name=19.5.0"
        val req = Request.Builder().url(url)
            .header(
                "User-Agent",
                "Mozilla/5.0 (Linux; Android 13; 2210132C Build/TKQ1.220829.002) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/123.0.0.0 Mobile Safari/537.36",
            ).get().build()
        client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw XApiClient.ApiException(resp.code, "douyin detail HTTP ${resp.code}")
            }
            val text = resp.body?.string()
            // runCatching turns an empty or malformed body into the "not json" error instead of
            // letting a JSONException escape.
            val root = runCatching { JSONObject(text.orEmpty()) }.getOrNull()
                ?: throw XApiClient.ApiException(404, "douyin detail is not json")
            if (root.optInt("status_code", -1) != 0) {
                throw XApiClient.ApiException(404, "douyin status ${root.optInt("status_code")}")
            }
            return root.optJSONObject("aweme_detail")
                ?: throw XApiClient.ApiException(404, "douyin post unavailable")
        }
    }
    /**
     * The video is kept only if it has at least one variant, so a post with no play URLs yields an
     * empty videos list. Photos are built only when includeImages is true.
     */
    private fun parse(awemeId: String, aweme: JSONObject, includeImages: Boolean): TweetInfo {
        val author = aweme.optJSONObject("author")
        val video = aweme.optJSONObject("video")?.let(::buildVideo)
            ?.takeIf { it.variants.isNotEmpty() }
        val videos = listOfNotNull(video)
        val photos = if (includeImages) buildPhotos(aweme).map { it.copy(index = it.index + videos.size) } else emptyList()
        return TweetInfo(
            id = awemeId,
            authorName = author?.optString("nickname").orEmpty(),
            screenName = author?.optString("unique_id")?.takeIf { it.isNotBlank() }
                ?: author?.optString("short_id").orEmpty(),
            avatarUrl = firstUrl(author?.optJSONObject("avatar_thumb")
                ?.optJSONArray("url_list")),
            createdAt = formatCreatedAt(aweme.optLong("create_time", 0)),
            text = aweme.optString("desc").orEmpty(),
            videos = videos,
            photos = photos,
            platform = Platform.DOUYIN,
        )
    }
    /**
     * Variants are collected in a fixed order: each bit_rate entry first, then the plain, h264 and
     * 265 play addresses. addVariant drops repeated URLs, so when a fallback address repeats a
     * bit_rate URL, the earlier entry with its bitrate and fps is kept.
     */
    private fun buildVideo(video: JSONObject): VideoMedia {
        val variants = ArrayList<MediaVariant>(16)
        video.optJSONArray("bit_rate")?.let { arr ->
            for (index in 0 until arr.length()) {
                val item = arr.optJSONObject(index) ?: continue
                val play = item.optJSONObject("play_addr") ?: continue
                val url = firstUrl(play.optJSONArray("url_list"))
                if (url.isBlank()) continue
                // An entry counts as HEVC when either is_h265 or is_bytevc1 equals 1; every other
                // entry is labelled AVC.
                val hevc = item.optInt("is_h265", 0) == 1 || item.optInt("is_bytevc1", 0) == 1
                addVariant(variants, MediaVariant(
                    bitrate = item.optLong("bit_rate", 0).takeIf { it > 0 },
                    contentType = "video/mp4",
                    url = url,
                    width = play.optInt("width", 0).takeIf { it > 0 },
                    height = play.optInt("height", 0).takeIf { it > 0 },
                    fps = item.optInt("fps", 0).takeIf { it > 0 },
                    codec = if (hevc) "video/hevc" else "video/avc",
                ))
            }
        }
        addAddress(variants, video.optJSONObject("play_addr"), "video/avc")
        addAddress(variants, video.optJSONObject("play_addr_h264"), "video/avc")
        addAddress(variants, video.optJSONObject("play_addr_265"), "video/hevc")
        // origin_cover is used only when cover is absent. A blank cover URL becomes a null
        // thumbnail.
        val cover = video.optJSONObject("cover") ?: video.optJSONObject("origin_cover")
        return VideoMedia(
            index = 0,
            durationMs = video.optLong("duration", 0).takeIf { it > 0 },
            posterUrl = firstUrl(cover?.optJSONArray("url_list")).ifBlank { null },
            aspectRatioW = video.optInt("width", 0).takeIf { it > 0 },
            aspectRatioH = video.optInt("height", 0).takeIf { it > 0 },
            origWidth = video.optInt("width", 0).takeIf { it > 0 },
            origHeight = video.optInt("height", 0).takeIf { it > 0 },
            variants = variants,
        )
    }
    private fun addVariant(variants: ArrayList<MediaVariant>, variant: MediaVariant) {
        if (variant.url.isBlank()) return
        if (variants.none { it.url == variant.url }) variants.add(variant)
    }
    /**
     * Fallback addresses carry no bitrate or fps. The codec comes from the caller, based on which
     * key the address was read from.
     */
    private fun addAddress(variants: ArrayList<MediaVariant>, address: JSONObject?, codec: String) {
        if (address == null) return
        val url = firstUrl(address.optJSONArray("url_list"))
        if (url.isBlank()) return
        addVariant(variants, MediaVariant(
            bitrate = null,
            url = url,
            contentType = "video/mp4",
            width = address.optInt("width", 0).takeIf { it > 0 },
            height = address.optInt("height", 0).takeIf { it > 0 },
            codec = codec,
        ))
    }
    /**
     * The images array is preferred over image_list. For each item, url_list is tried first, then
     * display_image's url_list. Items without a URL are skipped, and the index is taken from
     * out.size so indices stay contiguous: if the second of three items has no URL, the other two
     * get indices 0 and 1.
     */
    private fun buildPhotos(aweme: JSONObject): List<PhotoMedia> {
        val arr = aweme.optJSONArray("images") ?: aweme.optJSONArray("image_list")
            ?: return emptyList()
        val out = ArrayList<PhotoMedia>(arr.length())
        for (index in 0 until arr.length()) {
            val item = arr.optJSONObject(index) ?: continue
            val url = firstUrl(item.optJSONArray("url_list"))
                .ifBlank { firstUrl(item.optJSONObject("display_image")?.optJSONArray("url_list")) }
            if (url.isBlank()) continue
            out.add(PhotoMedia(
                index = out.size,
                url = url,
                width = item.optInt("width", 0).takeIf { it > 0 },
                height = item.optInt("height", 0).takeIf { it > 0 },
            ))
        }
        return out
    }
    /**
     * Returns the first non-blank entry. When the array is null, empty or all blank it returns an
     * empty string, which is why callers test isBlank rather than null.
     */
    private fun firstUrl(arr: JSONArray?): String {
        if (arr == null) return ""
        for (index in 0 until arr.length()) {
            val url = arr.optString(index)
            if (url.isNotBlank()) return url
        }
        return ""
    }
    /**
     * Seconds are multiplied by 1000 to build the Date. Day and month names are always English,
     * while the zone is the formatter's default because none is set. Any formatting failure yields
     * null.
     */
    private fun formatCreatedAt(epochSeconds: Long): String? {
        if (epochSeconds <= 0) return null
        return runCatching {
            SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH)
                .format(Date(epochSeconds * 1000L))
        }.getOrNull()
    }
}
