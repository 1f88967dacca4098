/*
 * Turns a TikTok link into a TweetInfo. fetch resolves the numeric video id and asks the app
 * detail API for the post. If that fails, it scrapes the public video page, then parse maps
 * whichever JSON came back into videos, photos, author and time. The API answers with snake_case
 * keys and the page with camelCase ones, so parse tells buildVideo which shape the detail has and
 * buildVideo branches on it. Page fetches and cookie warming pass Set-Cookie headers to
 * TiktokCookies, and warming only runs while its header is still blank.
 */
package com.valbero.app.data

import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

object TiktokClient {
    private const val DETAIL_PATH = "/aweme/v1/multi/aweme/detail/"
    private val FORM = "application/x-www-form-urlencoded".toMediaType()

    private const val API_HOST = "https://api16-normal-c-useast1a.tiktokv.com"

    private const val APP_UA =
        "com.zhiliaoapp.musically/2023501030 (Linux; U; Android 13; en_US; Pixel 7; Build/TD1A.220804.031; Cronet/58.0.2991.0)"

    suspend fun fetch(client: OkHttpClient, link: String, includeImages: Boolean): TweetInfo =
        withContext(Dispatchers.IO) {
            // Both derived clients share the caller's pool and settings but get their own
            // timeouts. The short one bounds link resolution and the API call, so a stalled
            // attempt soon falls through to the page scrape, which gets the long budget.
            val short = client.newBuilder()
                .callTimeout(5, TimeUnit.SECONDS)
                .connectTimeout(4, TimeUnit.SECONDS)
                .readTimeout(5, TimeUnit.SECONDS)
                .build()
            val long = client.newBuilder()
                .callTimeout(15, TimeUnit.SECONDS)
                .connectTimeout(6, TimeUnit.SECONDS)
                .readTimeout(15, TimeUnit.SECONDS)
                .build()

            val videoId = resolveVideoId(short, link)
            // Any failure of the API call, including HTTP errors and a non-zero status, becomes
            // null so the page scrape runs. Cancellation is rethrown so a cancelled coroutine
            // stops instead of falling back.
            val detail = try {
                fetchDetail(short, videoId)
            } catch (e: Exception) {
                if (e is CancellationException) throw e
                null
            }
                ?: fetchWebDetail(long, videoId)
                ?: throw XApiClient.ApiException(404, "tiktok detail unavailable")
            // Warming runs after the detail is in hand and uses the long client; a page scrape
            // that already stored cookies may leave the header non-blank, and then this is
            // skipped.
            if (TiktokCookies.header.isBlank()) warmCookies(long)
            parse(videoId, detail, includeImages)
        }

    internal fun resolveVideoId(client: OkHttpClient, link: String): String {
        // A link that already carries an id needs no network call.
        PlatformLink.tiktokId(link)?.let { return it }
        // Reached for links without an id in their text. The id is looked for first in the final
        // URL after redirects, then in the response body.
        val resp = client.newCall(
            Request.Builder().url(link).header("User-Agent", APP_UA).get().build()
        ).execute()
        resp.use {
            PlatformLink.tiktokId(resp.request.url.toString())?.let { return it }
            val body = resp.body?.string().orEmpty()
            // Ids must have at least ten digits, so short numbers in the page are not taken for
            // the post. The quote before the digits is optional to match both string and numeric
            // JSON values.
            Regex("\"aweme_id\"\\s*:\\s*\"?(\\d{10,})").find(body)?.let { return it.groupValues[1] }
            Regex("/video/(\\d{10,})").find(body)?.let { return it.groupValues[1] }
            throw XApiClient.ApiException(404, "tiktok link without video id")
        }
    }

    internal fun fetchDetail(client: OkHttpClient, videoId: String): JSONObject {
        // Fixed query describing an Android app client; only the device type is encoded because it
        // has a space ("Pixel 7" becomes "Pixel+7").
        val params =
            "?aid=1233&app_name=musical_ly&version_code=350103&version_name=35.1.3" +
                "&manifest_version_code=2023501030&device_platform=android" +
                "&device_type=${enc("Pixel 7")}&device_brand=Google&os_api=29&os_version=13" +
                "&language=en&ac=wifi&channel=googleplay&region=US"
        // The id is sent as a one-element list with percent-encoded brackets, so the decoded form
        // value reads [id].
        val body = "aweme_ids=%5B$videoId%5D&request_source=0".toRequestBody(FORM)
        val request = Request.Builder()
            .url(API_HOST + DETAIL_PATH + params)
            .header("User-Agent", APP_UA)
            .header("X-Argus", "")
            .header("Accept", "application/json")
            .post(body)
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) {
                throw XApiClient.ApiException(response.code, "tiktok detail HTTP ${response.code}")
            }
            val text = response.body?.string().orEmpty()
            val json = runCatching { JSONObject(text) }.getOrNull()
                ?: throw XApiClient.ApiException(404, "tiktok detail is not json")
            // A missing status_code reads as -1, so only an explicit 0 counts as success.
            if (json.optInt("status_code", -1) != 0) {
                throw XApiClient.ApiException(404, "tiktok status ${json.optInt("status_code")}")
            }
            // Accepts either the list form, taking its first element, or the single-object form of
            // the reply.
            return json.optJSONArray("aweme_details")?.optJSONObject(0)
                ?: json.optJSONObject("aweme_detail")
                ?: throw XApiClient.ApiException(404, "tiktok post unavailable")
        }
    }

    /**
     * Returns null on a non-2xx page or when neither embedded script yields an itemStruct. Network
     * errors are not caught here and propagate out of fetch.
     */
    internal fun fetchWebDetail(client: OkHttpClient, videoId: String): JSONObject? {
        val request = Request.Builder()
            .url("https://www.tiktok.com/@_/video/$videoId")
            .header("User-Agent", APP_UA)
            .header("Accept-Language", "en-US,en;q=0.9")
            .get()
            .build()
        client.newCall(request).execute().use { response ->
            if (!response.isSuccessful) return null
            // Cookies are stored before the body is read, so they are kept even when parsing finds
            // nothing.
            TiktokCookies.update(response.headers("Set-Cookie"))
            val html = response.body?.string().orEmpty()
            // Prefer the api-data blob; fall back to the rehydration data.
            return parseApiData(html) ?: parseRehydration(html)
        }
    }

    /**
     * Best effort: runCatching swallows any failure, and Set-Cookie values are passed on whatever
     * the status code.
     */
    internal fun warmCookies(client: OkHttpClient) {
        // Rechecked here so direct callers also skip the request once a header exists.
        if (TiktokCookies.header.isNotBlank()) return
        val request = Request.Builder()
            .url("https://www.tiktok.com/")
            .header("User-Agent", APP_UA)
            .header("Accept-Language", "en-US,en;q=0.9")
            .get()
            .build()
        runCatching {
            client.newCall(request).execute().use { TiktokCookies.update(it.headers("Set-Cookie")) }
        }
    }

    private fun parseApiData(html: String): JSONObject? {
        // A non-greedy match with DOT_MATCHES_ALL captures the first api-data script body even
        // when the JSON spans lines; the id may be in single or double quotes.
        val script = Regex(
            """<script[^>]*id=["']api-data["'][^>]*>(.*?)</script>""",
            setOf(RegexOption.DOT_MATCHES_ALL),
        ).find(html)?.groupValues?.get(1) ?: return null
        // Malformed JSON yields null rather than an exception, so fetchWebDetail goes on to the
        // rehydration data.
        val root = runCatching { JSONObject(script) }.getOrNull() ?: return null
        return root.optJSONObject("videoDetail")?.optJSONObject("itemInfo")?.optJSONObject("itemStruct")
    }

    private fun parseRehydration(html: String): JSONObject? {
        val script = Regex(
            """<script[^>]*id="__UNIVERSAL_DATA_FOR_REHYDRATION__"[^>]*>(.*?)</script>""",
            setOf(RegexOption.DOT_MATCHES_ALL),
        ).find(html)?.groupValues?.get(1) ?: return null
        val root = runCatching { JSONObject(script) }.getOrNull() ?: return null
        return root.optJSONObject("__DEFAULT_SCOPE__")
            ?.optJSONObject("webapp.video-detail")
            ?.optJSONObject("itemInfo")
            ?.optJSONObject("itemStruct")
    }

    internal fun parse(videoId: String, detail: JSONObject, includeImages: Boolean): TweetInfo {
        val author = detail.optJSONObject("author")
        val video = detail.optJSONObject("video")
        // The page shape is recognised by an itemStruct key or a playAddr inside video; anything
        // else is treated as the app API shape.
        val web = detail.has("itemStruct") || video?.has("playAddr") == true

        // A video with no usable variants is dropped, so photo posts get an empty videos list
        // rather than an empty VideoMedia.
        val videos = video?.let { buildVideo(it, web) }?.takeIf { it.variants.isNotEmpty() }
            ?.let { listOf(it) } ?: emptyList()
        val photos = if (includeImages) buildPhotos(detail).map { it.copy(index = it.index + videos.size) } else emptyList()

        // Each author field tries the snake_case key first and the camelCase key when that is
        // blank. createdAt falls back to createTime only when create_time is missing or not
        // positive, and a zero there gives null.
        return TweetInfo(
            id = videoId,
            screenName = author?.optString("unique_id").orEmpty()
                .ifBlank { author?.optString("uniqueId").orEmpty() },
            authorName = author?.optString("nickname").orEmpty()
                .ifBlank { author?.optString("nickName").orEmpty() },
            avatarUrl = firstUrl(author?.optJSONObject("avatar_thumb")?.optJSONArray("url_list"))
                .ifBlank { author?.optString("avatarThumb").orEmpty() },
            createdAt = formatCreatedAt(detail.optLong("create_time", 0).takeIf { it > 0 }
                ?: detail.optLong("createTime", 0)),
            text = detail.optString("desc").orEmpty(),
            videos = videos,
            photos = photos,
            platform = Platform.TIKTOK,
        )
    }

    /**
     * Collects variants in a fixed order: the bitrate ladder, then the plain play addresses, then
     * the page's string playAddr. Because addVariant keeps the first entry per URL, a ladder entry
     * with bitrate and fps wins over a later bare duplicate.
     */
    private fun buildVideo(video: JSONObject, web: Boolean): VideoMedia {
        val collected = ArrayList<MediaVariant>(16)
        if (!web) {
            video.optJSONArray("bit_rate")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val entry = arr.optJSONObject(i) ?: continue
                    val addr = entry.optJSONObject("play_addr") ?: continue
                    val url = firstUrl(addr.optJSONArray("url_list"))
                    if (url.isBlank()) continue
                    // Either codec flag set to 1 marks the rendition HEVC; otherwise it is
                    // labelled AVC.
                    val isHevc = entry.optInt("is_h265", 0) == 1 || entry.optInt("is_bytevc1", 0) == 1
                    addVariant(
                        collected,
                        MediaVariant(
                            bitrate = entry.optLong("bit_rate", 0).takeIf { it > 0 },
                            contentType = "video/mp4",
                            url = url,
                            width = addr.optInt("width", 0).takeIf { it > 0 },
                            height = addr.optInt("height", 0).takeIf { it > 0 },
                            fps = entry.optInt("fps", 0).takeIf { it > 0 },
                            codec = if (isHevc) "video/hevc" else "video/avc",
                        ),
                    )
                }
            }
        } else {
            video.optJSONArray("bitrateInfo")?.let { arr ->
                for (i in 0 until arr.length()) {
                    val entry = arr.optJSONObject(i) ?: continue
                    val addr = entry.optJSONObject("PlayAddr") ?: continue
                    val url = firstUrl(addr.optJSONArray("UrlList"))
                    if (url.isBlank()) continue
                    val key = addr.optString("UrlKey")
                    // The page gives no codec flag, so HEVC is inferred, case-insensitively, from
                    // the URL key or the URL path.
                    val isHevc = key.contains("hvc", true) || url.contains("/media-video-hvc", true)
                    // Bitrate takes the first positive value of Bitrate, then DataSize, each read
                    // on the entry before the address; fps uses the same entry-then-address order.
                    addVariant(
                        collected,
                        MediaVariant(
                            bitrate = entry.optLong("Bitrate", 0).takeIf { it > 0 }
                                ?: addr.optLong("Bitrate", 0).takeIf { it > 0 }
                                ?: entry.optLong("DataSize", 0).takeIf { it > 0 }
                                ?: addr.optLong("DataSize", 0).takeIf { it > 0 },
                            contentType = "video/mp4",
                            url = url,
                            width = addr.optInt("Width", 0).takeIf { it > 0 },
                            height = addr.optInt("Height", 0).takeIf { it > 0 },
                            fps = entry.optInt("Fps", 0).takeIf { it > 0 }
                                ?: addr.optInt("Fps", 0).takeIf { it > 0 },
                            codec = if (isHevc) "video/hevc" else "video/avc",
                        ),
                    )
                }
            }
        }
        // These addresses carry no bitrate. Each is read with snake_case and then PascalCase keys,
        // and its codec comes from the key it sits under.
        listOf(
            video.optJSONObject("play_addr") to "video/avc",
            video.optJSONObject("play_addr_h264") to "video/avc",
            video.optJSONObject("play_addr_265") to "video/hevc",
        ).forEach { (addr, codec) ->
            if (addr == null) return@forEach
            val url = firstUrl(addr.optJSONArray("url_list")).ifBlank { firstUrl(addr.optJSONArray("UrlList")) }
            if (url.isNotBlank()) {
                addVariant(
                    collected,
                    MediaVariant(
                        bitrate = null,
                        contentType = "video/mp4",
                        url = url,
                        width = addr.optInt("width", 0).takeIf { it > 0 }
                            ?: addr.optInt("Width", 0).takeIf { it > 0 },
                        height = addr.optInt("height", 0).takeIf { it > 0 }
                            ?: addr.optInt("Height", 0).takeIf { it > 0 },
                        codec = codec,
                    ),
                )
            }
        }
        val width = video.optInt("width", 0).takeIf { it > 0 }
        val height = video.optInt("height", 0).takeIf { it > 0 }
        // In the page shape, playAddr may be a plain URL string; it takes the video-level width
        // and height.
        video.opt("playAddr").let { addr ->
            if (addr is String && addr.isNotBlank()) {
                addVariant(
                    collected,
                    MediaVariant(null, "video/mp4", addr, width, height),
                )
            }
        }
        // Last resort when nothing was collected: the URL list of a playAddr object is also
        // accepted, not just a string.
        if (collected.isEmpty()) {
            val fallback = when (val addr = video.opt("playAddr")) {
                is String -> addr
                is JSONObject -> firstUrl(addr.optJSONArray("UrlList"))
                else -> ""
            }
            if (fallback.isNotBlank()) {
                addVariant(
                    collected,
                    MediaVariant(null, "video/mp4", fallback, width, height),
                )
            }
        }
        // The thumbnail tries the cover object's url_list, then cover or originCover read as
        // strings, and is null when all are blank.
        val cover = video.optJSONObject("cover") ?: video.optJSONObject("origin_cover")
        // Only the page shape's duration is scaled, so 15 becomes 15000 ms; app values pass
        // unchanged, and zero or missing gives null. The aspect ratio reuses the video-level size.
        return VideoMedia(
            index = 0,
            posterUrl = firstUrl(cover?.optJSONArray("url_list"))
                .ifBlank { video.optString("cover") }
                .ifBlank { video.optString("originCover") }
                .takeIf { it.isNotBlank() },
            durationMs = if (video.optLong("duration", 0) > 0) {
                // Webpage durations are in seconds.
                video.optLong("duration", 0).let { if (web) it * 1000 else it }.takeIf { it > 0 }
            } else null,
            origWidth = width,
            origHeight = height,
            variants = collected,
            aspectRatioW = width,
            aspectRatioH = height,
        )
    }

    /**
     * Blank URLs are rejected and exact duplicate URLs are ignored, so the order of calls decides
     * which copy survives.
     */
    private fun addVariant(list: ArrayList<MediaVariant>, variant: MediaVariant) {
        if (variant.url.isBlank()) return
        if (list.none { it.url == variant.url }) list += variant
    }

    private fun buildPhotos(detail: JSONObject): List<PhotoMedia> {
        // Image lists are looked up in image_post_info, then a top-level images array, then
        // imagePost; when none is found the result is empty.
        val images = detail.optJSONObject("image_post_info")?.optJSONArray("images")
            ?: detail.optJSONArray("images")
            ?: detail.optJSONObject("imagePost")?.optJSONArray("images")
            ?: return emptyList()
        val out = ArrayList<PhotoMedia>(images.length())
        for (i in 0 until images.length()) {
            val img = images.optJSONObject(i) ?: continue
            val url = firstUrl(img.optJSONObject("display_image")?.optJSONArray("url_list"))
                .ifBlank { firstUrl(img.optJSONObject("thumb")?.optJSONArray("url_list")) }
                .ifBlank { img.optString("displayImage") }
                .takeIf { it.isNotBlank() } ?: continue
            // The index is the count of photos kept so far, so skipped images leave no gaps: if
            // images 0, 2 and 3 are usable they get indexes 0, 1 and 2.
            out += PhotoMedia(index = out.size, url = url, width = null, height = null)
        }
        return out
    }

    /**
     * Returns the first non-blank entry, or an empty string for null, empty or all-blank arrays,
     * which callers chain with ifBlank.
     */
    private fun firstUrl(arr: JSONArray?): String {
        if (arr == null) return ""
        for (i in 0 until arr.length()) {
            arr.optString(i)?.takeIf { it.isNotBlank() }?.let { return it }
        }
        return ""
    }

    private fun enc(value: String): String = URLEncoder.encode(value, "UTF-8")

    /**
     * Takes seconds since the epoch; non-positive values give null, and the text uses the JVM
     * default time zone with English day and month names.
     */
    private fun formatCreatedAt(seconds: Long): String? {
        if (seconds <= 0) return null
        return runCatching {
            SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(Date(seconds * 1000))
        }.getOrNull()
    }
}
