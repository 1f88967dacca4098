/*
 * Turns a Kuaishou share link into a TweetInfo. fetch loads the page on the IO dispatcher and
 * keeps the URL reached after redirects. extractPhoto pulls the embedded photo JSON out of the
 * HTML, and parse maps it to video variants, optional atlas images and author and caption fields.
 * Extraction is a plain text scan: captureJson finds a marker, matchBrace cuts out the balanced
 * object, and only that slice is parsed as JSON. The object keeps no state between calls, and a
 * non-2xx response or a missing photo object becomes an ApiException.
 */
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
 * 快手单视频解析：
 * 1) 请求页面，拿到带 INIT_STATE 或 Apollo 缓存的 HTML；
 * 2) 解析出 photo（mainMvUrls / manifest / photoUrl）以及 ext_params.atlas（图集）；
 * 3) 构造成统一的 [TweetInfo]。
 *
 * 失败时抛出 [XApiClient.ApiException]。
 */
object KuaishouClient {

    /** 加载页面 HTML，提取视频 JSON（INIT_STATE / Apollo）并解析。 */
    suspend fun fetch(
        client: OkHttpClient,
        link: String,
        includeImages: Boolean,
    ): TweetInfo = withContext(Dispatchers.IO) {
        val (finalUrl, html) = load(client, link)
        val photo = extractPhoto(html)
            ?: throw XApiClient.ApiException(404, "kuaishou photo not found")
        // A non-blank photoId wins. Otherwise the id is read from the redirect-final URL path,
        // which is why load returns that URL rather than the original link.
        val id = photo.optString("photoId").takeIf { it.isNotBlank() }
            ?: photoIdFrom(finalUrl)
        parse(photo, id, includeImages)
    }

    private fun load(client: OkHttpClient, link: String): Pair<String, String> {
        val req = Request.Builder()
            .url(link)
            .header(
                "User-Agent",
                "Mozilla/5.0 (iPhone; CPU iPhone OS 16_6 like Mac OS X) AppleWebKit/605.1.15 " +
                    "(KHTML, like Gecko) Version/16.6 Mobile/15E148 Safari/604.1",
            )
            .get()
            .build()
        // use closes the response even when the non-success check throws. A missing body becomes
        // an empty string, which has no marker and so ends in the 404 above.
        return client.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw XApiClient.ApiException(resp.code, "kuaishou HTTP ${resp.code}")
            val text = resp.body?.string().orEmpty()
            // 跟随重定向后的最终 URL，用于从路径提取 photoId。
            resp.request.url.toString() to text
        }
    }

    /**
     * 从 HTML 里提取 `photo` 对象：
     * - 优先：`window.INIT_STATE = {...}` 中递归查找；
     * - 回退：Apollo 缓存 `window.__APOLLO_STATE__` 里的 `VisionVideoDetailPhoto:*`。
     */
    private fun extractPhoto(html: String): JSONObject? {
        // INIT_STATE is tried first. If it is absent, fails to parse (root is null) or holds no
        // qualifying photo within the depth limit, control falls through to the Apollo cache
        // instead of returning.
        captureJson(html, "window.INIT_STATE")?.let { initState ->
            val root = runCatching { JSONObject(initState) }.getOrNull()
            findPhoto(root, 0)?.let { return it }
        }
        captureJson(html, "window.__APOLLO_STATE__")?.let { apollo ->
            val trimmed = trimJsTail(apollo)
            // Unlike the first branch, a parse failure here ends the search with null, because no
            // later source remains.
            val cache = runCatching { JSONObject(trimmed) }.getOrNull() ?: return null
            val keys = cache.keys()
            while (keys.hasNext()) {
                val k = keys.next()
                // The first matching key whose value is a JSON object is returned. Matching keys
                // with non-object values are passed over.
                if (k.startsWith("VisionVideoDetailPhoto")) {
                    cache.optJSONObject(k)?.let { return it }
                }
            }
        }
        return null
    }

    private fun captureJson(html: String, marker: String): String? {
        val idx = html.indexOf(marker)
        if (idx < 0) return null
        // The first brace after the marker is taken as the object start, so any text between the
        // marker and the object, such as " = ", is skipped.
        val startBrace = html.indexOf('{', idx)
        if (startBrace < 0) return null
        // 从起始 `{` 到匹配闭合 `}`（考虑字符串转义）。
        val end = matchBrace(html, startBrace)
        // -1 means the braces never balance, as on a truncated page, so nothing is returned
        // instead of a partial slice.
        if (end < 0) return null
        return html.substring(startBrace, end + 1)
    }

    /** 从 `start` 位置的 `{` 向后配对，忽略字符串内的括号。 */
    private fun matchBrace(s: String, startBrace: Int): Int {
        // Nesting is counted only outside string literals, and inside a string a backslash escapes
        // the next character, so \" does not end the string. Example: for {"a":"}"} the inner }
        // sits inside a string and is ignored. Depth goes to 1 and back to 0 only at the last
        // brace, whose index is returned.
        var depth = 0
        var inStr = false
        var esc = false
        var i = startBrace
        val n = s.length
        while (i < n) {
            val c = s[i]
            if (inStr) {
                if (esc) esc = false
                else if (c == '\\') esc = true
                else if (c == '"') inStr = false
            } else {
                when (c) {
                    '"' -> inStr = true
                    '{' -> depth++
                    '}' -> { depth--; if (depth == 0) return i }
                }
            }
            i++
        }
        return -1
    }

    /** Apollo 块后面可能跟一段脚本，截断尾部避免 JSON 解析失败。 */
    private fun trimJsTail(block: String): String {
        // Among the markers found, the smallest index wins, so everything from the first script
        // tail onward is dropped. If no marker occurs, the block is returned unchanged.
        val markers = listOf(";(function", ";\n(function", ";(()", "</script>")
        val cut = markers.mapNotNull { m ->
            val i = block.indexOf(m)
            if (i > 0) i else null
        }.minOrNull() ?: return block
        return block.substring(0, cut)
    }

    private fun findPhoto(node: JSONObject?, depth: Int): JSONObject? {
        // The search stops four levels below the root, which bounds recursion on large state
        // trees. A photo nested deeper is not found.
        if (node == null || depth > 4) return null
        // 宽松匹配：任意层级下含视频字段的 photo 对象。
        node.optJSONObject("photo")?.let {
            // A "photo" child counts only if it has one of the three video fields. Otherwise every
            // object-valued child is searched depth-first and the first hit is returned.
            if (it.has("mainMvUrls") || it.has("manifest") || it.has("photoUrl")) return it
        }
        val keys = node.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            node.optJSONObject(k)?.let { child ->
                findPhoto(child, depth + 1)?.let { return it }
            }
        }
        return null
    }

    private fun parse(photo: JSONObject, id: String, includeImages: Boolean): TweetInfo {
        // Zero or negative sizes become null, so a missing field and 0 are treated alike. These
        // values are also the fallback size for variants that lack their own.
        val width = photo.optInt("width", 0).takeIf { it > 0 }
        val height = photo.optInt("height", 0).takeIf { it > 0 }
        val variants = buildVariants(photo, width, height)
        // With no playable URL, no video entry is produced at all, so an atlas-only post yields
        // just photos.
        val videos = if (variants.isNotEmpty()) {
            listOf(
                VideoMedia(
                    index = 0,
                    durationMs = photo.optLong("duration", 0).takeIf { it > 0 },
                    posterUrl = posterUrl(photo),
                    origWidth = width,
                    origHeight = height,
                    variants = variants,
                    aspectRatioW = width,
                    aspectRatioH = height,
                ),
            )
        } else {
            emptyList()
        }
        val imgs = if (includeImages) atlas(photo).map { it.copy(index = it.index + videos.size) } else emptyList()
        return TweetInfo(
            id = id,
            authorName = photo.optString("userName").orEmpty(),
            screenName = photo.optString("userId").ifBlank { photo.optString("kwaiId") }.orEmpty(),
            avatarUrl = photo.optString("headUrl").orEmpty(),
            createdAt = formatCreatedAt(photo.optLong("timestamp", 0L)),
            text = photo.optString("caption").orEmpty(),
            videos = videos,
            photos = imgs,
            platform = Platform.KUAISHOU,
        )
    }

    /** 合并 mainMvUrls + manifest + photoUrl 成 MediaVariant 列表。 */
    private fun buildVariants(photo: JSONObject, photoWidth: Int?, photoHeight: Int?): List<MediaVariant> {
        // Collection order sets priority: mainMvUrls first, then manifest representations, then
        // photoUrl. addVariant drops later entries with a URL already present, so the earliest
        // source's metadata is kept.
        val out = mutableListOf<MediaVariant>()
        // 收集 mainMvUrls 中的全部链接，供每条 variant.backupUrls 使用。
        val allUrls = mutableListOf<String>()
        photo.optJSONArray("mainMvUrls")?.let { arr ->
            for (i in 0 until arr.length()) {
                val v = arr.optJSONObject(i) ?: continue
                val url = v.optString("url").orEmpty().validUrl() ?: continue
                if (url !in allUrls) allUrls.add(url)
                // Each entry's own positive size is used, falling back to the photo-level size.
                val w = v.optInt("width", 0).takeIf { it > 0 } ?: photoWidth
                val h = v.optInt("height", 0).takeIf { it > 0 } ?: photoHeight
                addVariant(out, MediaVariant(
                    bitrate = null,
                    contentType = "video/mp4",
                    url = url,
                    width = w,
                    height = h,
                    backupUrls = allUrls.filter { it != url },
                ))
            }
        }
        // 把之后才收集到的 URL 补到先入队的 variant backupUrls 中。
        for (i in out.indices) {
            val v = out[i]
            if (v.url in allUrls) {
                val others = allUrls.filter { it != v.url }
                out[i] = v.copy(backupUrls = others)
            }
        }

        // manifest 中各 representation 的分辨率/编码；不要求 avgBitrate>0。
        photo.optJSONObject("manifest")?.optJSONArray("adaptationSet")?.let { sets ->
            for (i in 0 until sets.length()) {
                val set = sets.optJSONObject(i) ?: continue
                val reps = set.optJSONArray("representation") ?: continue
                for (j in 0 until reps.length()) {
                    val r = reps.optJSONObject(j) ?: continue
                    val url = r.optString("url").orEmpty().validUrl() ?: continue
                    // 跳过纯音频 rep（无 videoCodec 但有 audioCodec）。
                    val vc = r.optString("videoCodec")
                    val ac = r.optString("audioCodec")
                    // A representation with no video codec but an audio codec is treated as
                    // audio-only and skipped. One with neither codec is kept.
                    if (vc.isBlank() && ac.isNotBlank()) continue
                    // The codec label comes from the videoCodec text: HEVC as judged by
                    // CodecSupport, else "avc" matched case-insensitively, else null.
                    val mime = when {
                        CodecSupport.isHevc(vc) -> "video/hevc"
                        vc.contains("avc", true) -> "video/avc"
                        else -> null
                    }
                    val bitrate = r.optLong("avgBitrate", 0).takeIf { it > 0 }
                    val w = r.optInt("width", 0).takeIf { it > 0 } ?: photoWidth
                    val h = r.optInt("height", 0).takeIf { it > 0 } ?: photoHeight
                    // Manifest and photoUrl variants carry every mainMvUrls link as alternates.
                    addVariant(out, MediaVariant(
                        bitrate = bitrate,
                        contentType = "video/mp4",
                        url = url,
                        width = w,
                        height = h,
                        fps = r.optInt("frameRate", 0).takeIf { it > 0 },
                        codec = mime,
                        backupUrls = allUrls.toList(),
                    ))
                }
            }
        }
        // photoUrl 兜底。
        photo.optString("photoUrl").orEmpty().validUrl()?.let { url ->
            addVariant(out, MediaVariant(
                bitrate = null,
                contentType = "video/mp4",
                url = url,
                width = photoWidth,
                height = photoHeight,
                backupUrls = allUrls.toList(),
            ))
        }
        return out
    }

    private fun String.validUrl(): String? {
        val t = trim()
        // Only absolute http or https URLs pass, after trimming. Anything else, blank included,
        // yields null and the caller skips the entry.
        return if (t.startsWith("https://") || t.startsWith("http://")) t else null
    }

    private fun addVariant(out: MutableList<MediaVariant>, v: MediaVariant) {
        if (v.url.isBlank()) return
        // Duplicates are found by a linear scan on the exact URL string.
        if (out.none { it.url == v.url }) out.add(v)
    }

    private fun posterUrl(photo: JSONObject): String? {
        photo.optJSONArray("coverUrls")?.let { a ->
            for (i in 0 until a.length()) {
                // coverUrls entries may be objects with a url field or plain strings, and the
                // first non-blank one wins. The fallbacks are then coverUrl and then cover.url.
                val v: String? = when (val x = a.opt(i)) {
                    is JSONObject -> x.optString("url")
                    is String -> x
                    else -> null
                }
                if (!v.isNullOrBlank()) return v
            }
        }
        photo.optString("coverUrl").takeIf { it.isNotBlank() }?.let { return it }
        photo.optJSONObject("cover")?.optString("url")?.takeIf { it.isNotBlank() }?.let { return it }
        return null
    }

    private fun atlas(photo: JSONObject): List<PhotoMedia> {
        // ext_params may be a nested object or a JSON-encoded string. Other types, or a string
        // that does not parse, yield no images.
        val ext = photo.opt("ext_params") ?: return emptyList()
        val obj = when (ext) {
            is JSONObject -> ext
            is String -> runCatching { JSONObject(ext) }.getOrNull() ?: return emptyList()
            else -> return emptyList()
        }
        val list = obj.optJSONObject("atlas")?.optJSONArray("list") ?: return emptyList()
        val out = ArrayList<PhotoMedia>(list.length())
        for (i in 0 until list.length()) {
            var url = list.optString(i).orEmpty()
            if (url.isBlank()) continue
            // Entries not starting with http are treated as paths and prefixed with a fixed image
            // host. Each index is taken from out.size, so skipped blanks leave no gaps.
            if (!url.startsWith("http")) url = "https://tx2.a.yximgs.com$url"
            out.add(PhotoMedia(out.size, url, null, null))
        }
        return out
    }

    private fun photoIdFrom(finalUrl: String): String {
        // The /fw/photo/ pattern is tried before the generic short-video or photo segment. If
        // neither matches, the URL's hashCode string is used, which may be negative.
        Regex("/fw/photo/([A-Za-z0-9_-]+)").find(finalUrl)?.let { return it.groupValues[1] }
        Regex("/(?:short-video|photo)/([A-Za-z0-9_-]+)").find(finalUrl)?.let { return it.groupValues[1] }
        return finalUrl.hashCode().toString()
    }

    private fun formatCreatedAt(millis: Long): String? {
        if (millis <= 0) return null
        // 与推文时间格式一致（Mon Jan 01 12:00:00 +0000 2025）；秒级时间戳换算为毫秒。
        return runCatching {
            // Values above 10^12 are taken as milliseconds and smaller ones as seconds. Example:
            // 1700000000 becomes 1700000000000. The result is formatted with an English locale in
            // the default time zone.
            val ms = if (millis > 1_000_000_000_000L) millis else millis * 1000
            SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(Date(ms))
        }.getOrNull()
    }
}
