/*
 * Fetches a public note share page, pulls the embedded initial-state object out of its HTML, finds
 * the note for the requested id and turns it into a TweetInfo carrying video or photo media. fetch
 * runs the steps in order: fetchPage follows redirects by hand and returns the final URL, body and
 * note id; extractState brace-matches and sanitizes the state literal; findNote tries fixed paths
 * before a bounded search; parse builds media through buildVideo and buildPhotos. Failures raise
 * XiaohongshuException with a string resource, except unexpected HTTP statuses, which raise
 * XApiClient.ApiException with the code. The object keeps no state between calls.
 */
package com.valbero.app.data

import com.valbero.app.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI
import java.net.URLDecoder
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/**
 * Unauthenticated Xiaohongshu note extractor over the public share page. Returns
 * the same [TweetInfo] DTO, tagged with [Platform.XIAOHONGSHU].
 */
object XiaohongshuClient {
    /**
     * Result of fetchPage: url is the last hop reached, html its body, and noteId the id read from
     * that URL, which may be null.
     */
    internal data class Page(val url: String, val html: String, val noteId: String?)

    /**
     * Runs on the IO dispatcher because fetchPage makes blocking OkHttp calls. Each missing piece
     * (state, id, note) is reported as not found, and a note without usable media as no media.
     */
    suspend fun fetch(
        client: OkHttpClient,
        link: String,
        includeImages: Boolean,
    ): TweetInfo = withContext(Dispatchers.IO) {
        val page = fetchPage(client, link)
        val state = extractState(page.html) ?: throw XiaohongshuException(R.string.xiaohongshu_not_found)
        val id = page.noteId ?: PlatformLink.xiaohongshuId(page.url)
            ?: throw XiaohongshuException(R.string.xiaohongshu_not_found)
        val note = findNote(state, id) ?: throw XiaohongshuException(R.string.xiaohongshu_not_found)
        val info = parse(id, note, includeImages)
        if (!info.hasVideo && !info.hasPhoto) throw XiaohongshuException(R.string.xiaohongshu_no_media)
        info
    }

    internal fun fetchPage(client: OkHttpClient, link: String): Page {
        // Derived client keeps the caller's configuration but stops at redirects, so 3xx responses
        // reach the loop below instead of being followed silently.
        val http = client.newBuilder().followRedirects(false).followSslRedirects(false).build()
        var target = normalizeUrl(link)
        // Redirects are followed by hand so every hop is checked against the allowed hosts.
        repeat(8) {
            ensureAllowed(target)
            val req = Request.Builder().url(target)
                .header(
                    "User-Agent",
                    "Mozilla/5.0 (Linux; Android 13; Pixel 7) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/141.0.0.0 Mobile Safari/537.36 xiaohongshu",
                )
                .header("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8")
                .header("Accept-Language", "")
                .get()
                .build()
            // use closes each response on every branch, including the early return and every
            // throw.
            http.newCall(req).execute().use { resp ->
                when (val code = resp.code) {
                    in 300..399 -> {
                        // A redirect without Location counts as not found; relative locations are
                        // resolved against the current hop.
                        val loc = resp.header("Location") ?: throw XiaohongshuException(R.string.xiaohongshu_not_found)
                        target = resolveRedirect(target, loc)
                    }
                    403, 404 -> throw XiaohongshuException(R.string.xiaohongshu_not_found)
                    200 -> {
                        // /explore/ or /discovery/item/ links without an xsec_token
                        // need the full share link.
                        if ((target.contains("/explore/") || target.contains("/discovery/item/")) &&
                            !target.contains("xsec_token=")
                        ) throw XiaohongshuException(R.string.xiaohongshu_need_full_share_link)
                        // A missing body becomes an empty string, so extractState later fails to
                        // find the state and fetch reports not found.
                        val body = resp.body?.string().orEmpty()
                        val uri = runCatching { URI(target) }.getOrNull()
                        val path = uri?.path.orEmpty()
                        // A login wall is followed through its redirectPath query value as one
                        // more hop. Example: ".../login?redirectPath=%2Fexplore%2Fabc" decodes to
                        // "/explore/abc", which resolves against the login URL's host; if that hop
                        // returns 200 without xsec_token, the full-share-link error is raised.
                        if (path.contains("/login")) {
                            val redirect = queryParam(uri?.rawQuery, "redirectPath")?.takeIf { it.isNotBlank() }
                                ?: throw XiaohongshuException(R.string.xiaohongshu_need_full_share_link)
                            target = resolveRedirect(target, redirect)
                        } else {
                            return Page(target, body, PlatformLink.xiaohongshuId(target))
                        }
                    }
                    else -> throw XApiClient.ApiException(code, code.toString())
                }
            }
        }
        // Reached only when all eight hops redirected without ending on a page or an error.
        throw XiaohongshuException(R.string.xiaohongshu_not_found)
    }

    private fun normalizeUrl(raw: String): String = when {
        raw.startsWith("http://", ignoreCase = true) -> "https://" + raw.drop(7)
        raw.startsWith("https://", ignoreCase = true) -> raw
        raw.startsWith("//") -> "https:$raw"
        else -> "${raw.trimStart('/')}"
    }

    /**
     * A relative Location such as "/discovery/item/1" is resolved against the current URL; if
     * either fails to parse as a URI, the raw location is used, then normalized.
     */
    private fun resolveRedirect(base: String, location: String): String {
        val absolute = runCatching { URI(base).resolve(location).toString() }.getOrDefault(location)
        return normalizeUrl(absolute)
    }

    /**
     * Called before every request, so a redirect to a host outside the accepted set ends the fetch
     * as not found without contacting that host.
     */
    private fun ensureAllowed(url: String) {
        val host = runCatching { URI(url).host }.getOrNull()?.lowercase().orEmpty()
        val ok = host == "" || host.endsWith("") || host == "rednote.com" ||
            host.endsWith(".rednote.com") || host == "" || host.endsWith("") ||
            host == "" || host.endsWith("")
        if (!ok) throw XiaohongshuException(R.string.xiaohongshu_not_found)
    }

    /**
     * Returns the first pair whose trimmed name matches, URL-decoded; a match with an empty value
     * returns null at once without looking at later pairs, and a decoding failure returns the raw
     * value.
     */
    private fun queryParam(rawQuery: String?, name: String): String? {
        if (rawQuery == null) return null
        rawQuery.split('&').forEach { part ->
            if (part.substringBefore('=').trim() == name) {
                val value = part.substringAfter('=', "").trim().ifEmpty { return null }
                return runCatching { URLDecoder.decode(value, "UTF-8") }.getOrDefault(value)
            }
        }
        return null
    }

    /** Locates and balance-parses `window.__INITIAL_STATE__`. */
    internal fun extractState(html: String): JSONObject? {
        // The window-qualified assignment is preferred; the bare name is the fallback.
        val marker = Regex("""window\.__INITIAL_STATE__\s*=""").find(html)
            ?: Regex("""__INITIAL_STATE__\s*=""").find(html) ?: return null
        // The marker's last character is the '=' itself, so this search finds it directly.
        val eq = html.indexOf('=', marker.range.last)
        if (eq < 0) return null
        val start = html.indexOf('{', eq)
        if (start < 0) return null
        val raw = readBalancedObject(html, start) ?: return null
        // Returns null when the sanitized text still isn't valid JSON.
        return runCatching { JSONObject(sanitizeJs(raw)) }.getOrNull()
    }

    /**
     * Walks from start, which must be an opening brace, counting depth while ignoring braces
     * inside single- or double-quoted strings and honoring backslash escapes. Example: for
     * {"a":"}"} the quoted brace is skipped and depth returns to zero at the last character.
     * Returns null if the text ends before the object closes.
     */
    private fun readBalancedObject(text: String, start: Int): String? {
        var depth = 0
        var i = start
        var quote: Char? = null
        var escaped = false
        while (i < text.length) {
            val ch = text[i]
            if (quote != null) {
                if (escaped) escaped = false
                else if (ch == '\\') escaped = true
                else if (ch == quote) quote = null
            } else when (ch) {
                '"', '\'' -> quote = ch
                '{' -> depth++
                '}' -> {
                    depth--
                    if (depth == 0) return text.substring(start, i + 1)
                }
            }
            i++
        }
        return null
    }

    /** Replaces bare JS `undefined` with `null` outside string literals. */
    private fun sanitizeJs(raw: String): String {
        val out = StringBuilder(raw.length)
        var quote: Char? = null
        var escaped = false
        var i = 0
        while (i < raw.length) {
            val ch = raw[i]
            if (quote != null) {
                out.append(ch)
                if (escaped) escaped = false
                else if (ch == '\\') escaped = true
                else if (ch == quote) quote = null
            } else {
                when {
                    // Quotes are copied and tracked so that the word inside a string literal stays
                    // untouched.
                    ch == '"' || ch == '\'' -> { quote = ch; out.append(ch) }
                    // Both boundary checks keep identifiers such as undefinedX or my_undefined
                    // intact; index i + 9 is the character just after the nine-letter word.
                    raw.startsWith("undefined", i) &&
                        isJsBoundary(raw.getOrNull(i - 1)) &&
                        isJsBoundary(raw.getOrNull(i + 9)) -> {
                        out.append("null"); i += 8 // loop adds the last +1
                    }
                    else -> out.append(ch)
                }
            }
            i++
        }
        return out.toString()
    }

    /**
     * Null stands for the start or end of the text, which counts as a boundary.
     */
    private fun isJsBoundary(c: Char?) = c == null || (!c.isLetterOrDigit() && c != '_' && c != '$')

    /** Locates the note object; tries known paths, then a bounded search. */
    internal fun findNote(root: JSONObject, id: String): JSONObject? {
        // First path: noteData.data.noteData, accepted only when it has the note shape.
        root.optJSONObject("noteData")?.optJSONObject("data")
            ?.optJSONObject("noteData")?.takeIf { it.isNoteObject() }?.let { return it }
        // noteDetailMap is tried by direct key, then by scanning every entry for a
        // case-insensitive noteId match.
        root.optJSONObject("note")?.optJSONObject("noteDetailMap")?.let { detailMap ->
            detailMap.optJSONObject(id)?.unwrapNote()?.let { return it }
            for (key in detailMap.keys()) {
                detailMap.optJSONObject(key)?.unwrapNote()?.takeIf {
                    it.optString("noteId").equals(id, true)
                }?.let { return it }
            }
        }
        deepFindNote(root, id)?.let { return it }
        return null
    }

    /**
     * Accepts the object itself or a note wrapped under "note" or "noteCard".
     */
    private fun JSONObject.unwrapNote(): JSONObject? = when {
        isNoteObject() -> this
        optJSONObject("note")?.isNoteObject() == true -> optJSONObject("note")
        optJSONObject("noteCard")?.isNoteObject() == true -> optJSONObject("noteCard")
        else -> null
    }

    /**
     * Checks key presence only; a note needs noteId plus video or imageList.
     */
    private fun JSONObject.isNoteObject(): Boolean =
        has("noteId") && (has("video") || has("imageList"))

    /** Breadth-first search bounded by node and depth limits to keep it cheap. */
    private fun deepFindNote(root: JSONObject, id: String): JSONObject? {
        // Each queue entry pairs a node with its depth; the root starts at depth 0.
        val queue = ArrayDeque<Pair<JSONObject, Int>>().apply { add(root to 0) }
        var visited = 0
        // At most 8000 nodes are dequeued; nodes deeper than 8 still count toward that limit but
        // are neither checked nor expanded. Only objects are enqueued, including objects directly
        // inside arrays, so the first match is the shallowest one in breadth-first order.
        while (queue.isNotEmpty() && visited < 8000) {
            val (node, depth) = queue.removeFirst(); visited++
            if (depth > 8) continue
            if (node.optString("noteId").equals(id, true) && node.isNoteObject()) return node
            for (key in node.keys()) {
                when (val value = node.opt(key)) {
                    is JSONObject -> queue.add(value to depth + 1)
                    is JSONArray -> for (i in 0 until value.length()) (value.opt(i) as? JSONObject)?.let { queue.add(it to depth + 1) }
                }
            }
        }
        return null
    }

    internal fun parse(id: String, note: JSONObject, includeImages: Boolean): TweetInfo {
        // The note's own noteId wins over the requested id when present.
        val outputId = note.optString("noteId").takeIf { it.isNotBlank() } ?: id
        val type = note.optString("type")
        val video = note.optJSONObject("video")
        // A note counts as video when its type says so, ignoring case, or when type is blank and
        // the video has a consumer object.
        val isVideo = type.equals("video", true) || (type.isBlank() && video?.optJSONObject("consumer") != null)
        // Cover: first listed image, else the video's thumbnail file id.
        val coverImage = note.optJSONArray("imageList")?.optJSONObject(0)?.imageUrl(false)
            ?: video?.optJSONObject("image")?.optString("thumbnailFileid")?.takeIf { it.isNotBlank() }?.let { "$it"}
        val videos = if (isVideo) listOfNotNull(buildVideo(video, coverImage)) else emptyList()
        // Video notes never carry photos, and photos are skipped entirely when includeImages is
        // false.
        val photos = if (isVideo || !includeImages) emptyList() else buildPhotos(note)
        if (videos.isEmpty() && photos.isEmpty()) throw XiaohongshuException(R.string.xiaohongshu_no_media)

        val user = note.optJSONObject("user")
        val title = note.optString("title").trim()
        val desc = note.optString("desc").trim()
        // Example: title "A" with desc "A" gives "A"; title "A" with desc "B" gives "A\nB"; a
        // blank title gives just the description.
        val text = when { title.isBlank() -> desc; desc.isBlank() || desc == title -> title; else -> "$title\n$desc" }
        val authorName = user?.optString("nickname").orEmpty().trim()
        // Falls back to userId when redId is blank.
        val handle = user?.optString("redId").orEmpty().trim().ifBlank { user?.optString("userId").orEmpty().trim() }
        // Avatar comes from an avatar object, else an avatar string, else an empty string.
        val avatar = user?.optJSONObject("avatar")?.imageUrl(false)
            ?: user?.optString("avatar").orEmpty().ifBlank { null } ?: ""
        return TweetInfo(
            id = outputId,
            authorName = authorName,
            screenName = handle,
            avatarUrl = avatar,
            createdAt = formatCreatedAt(note.optLong("time", 0L)),
            text = text,
            videos = videos,
            photos = photos,
            platform = Platform.XIAOHONGSHU,
        )
    }

    /**
     * Collects variants, original upload first and then stream rows in list order, deduplicated by
     * URL through addVariant. Returns null when no URL was found, which parse treats as no video.
     */
    private fun buildVideo(video: JSONObject?, poster: String?): VideoMedia? {
        if (video == null) return null
        val variants = ArrayList<MediaVariant>(8)
        // Upload resolution from `mediaV2`, nested under `video` in some payloads.
        val mediaV2 = parseJsonObject(video.opt("mediaV2"))
        // mediaV2 may be an object or a JSON string; the nested video size is preferred, then the
        // top-level size, and zero or missing values become null.
        val uploadWidth = mediaV2?.optJSONObject("video")?.optInt("width", 0)?.takeIf { it > 0 }
            ?: mediaV2?.optInt("width", 0)?.takeIf { it > 0 }
        val uploadHeight = mediaV2?.optJSONObject("video")?.optInt("height", 0)?.takeIf { it > 0 }
            ?: mediaV2?.optInt("height", 0)?.takeIf { it > 0 }

        // Original upload referenced by `consumer.originVideoKey`.
        val consumer = video.optJSONObject("consumer")
        // A leading "//" is stripped from the key; keys already holding a URL only get http
        // upgraded to https.
        consumer?.optString("originVideoKey").orEmpty().trim().removePrefix("//").takeIf { it.isNotBlank() }?.let { key ->
            val url = if (key.startsWith("http", true)) key.replaceFirst("http://", "https://") else "${key.trimStart('/')}"
            variants.addVariant(MediaVariant(null, "video/mp4", url, uploadWidth, uploadHeight, null, null))
        }
        val media = video.optJSONObject("media")
        // Each stream row becomes its own variant with its own URL, size and bitrate.
        val stream = media?.optJSONObject("stream")
        if (stream != null) {
            for (name in listOf("", "", "")) {
                val rows = stream.optJSONArray(name) ?: continue
                for (i in 0 until rows.length()) {
                    val row = rows.optJSONObject(i) ?: continue
                    // masterUrl is preferred, backupUrl used when it is blank; rows with neither
                    // are skipped.
                    val url = row.optString("masterUrl").ifBlank { row.optString("backupUrl") }.trim()
                    if (url.isBlank()) continue
                    // Bitrate takes videoBitrate, else avgBitrate; every size, rate and fps of
                    // zero becomes null.
                    variants.addVariant(MediaVariant(
                        bitrate = row.optLong("videoBitrate", 0L).takeIf { it > 0L }
                            ?: row.optLong("avgBitrate", 0L).takeIf { it > 0L },
                        contentType = "video/mp4",
                        url = url.replaceFirst("http://", "https://"),
                        width = row.optInt("width", 0).takeIf { it > 0 },
                        height = row.optInt("height", 0).takeIf { it > 0 },
                        fps = row.optInt("fps", 0).takeIf { it > 0 },
                        codec = when (name) { "h264" -> "video/avc"; "h265" -> "video/hevc"; "av1" -> "video/av01"; else -> null },
                        backupUrls = row.optJSONArray("backupUrls")?.let { urls ->
                            (0 until urls.length()).mapNotNull { j ->
                                urls.optString(j).trim().takeIf { s -> s.isNotBlank() }?.replaceFirst("http://", "https://")
                            }
                        }.orEmpty(),
                    ))
                }
            }
        }
        if (variants.isEmpty()) return null
        // The first positive duration among capa, media.video and mediaV2.video is used and
        // treated as seconds: 15 becomes 15000 ms, and no duration gives a null durationMs.
        val duration = video.optJSONObject("capa")?.optInt("duration", 0)?.takeIf { it > 0 }
            ?: media?.optJSONObject("video")?.optInt("duration", 0)?.takeIf { it > 0 }
            ?: mediaV2?.optJSONObject("video")?.optInt("duration", 0)?.takeIf { it > 0 }
            ?: 0
        // Largest width and height are taken separately across variants, e.g. 720x1280 and
        // 1080x1920 give 1080x1920, and are used only when the upload size is missing.
        val pixelWidth = variants.mapNotNull(MediaVariant::width).maxOrNull()
        val pixelHeight = variants.mapNotNull(MediaVariant::height).maxOrNull()
        return VideoMedia(
            index = 0,
            posterUrl = poster.takeIf { !it.isNullOrBlank() },
            durationMs = (duration.toLong() * 1000L).takeIf { it > 0L },
            aspectRatioW = uploadWidth ?: pixelWidth,
            aspectRatioH = uploadHeight ?: pixelHeight,
            variants = variants,
            origWidth = uploadWidth ?: pixelWidth,
            origHeight = uploadHeight ?: pixelHeight,
        )
    }

    /**
     * Skips blank URLs and URLs already in the list, so the first variant with a given URL keeps
     * its metadata.
     */
    private fun ArrayList<MediaVariant>.addVariant(variant: MediaVariant) {
        if (variant.url.isBlank() || any { it.url == variant.url }) return
        add(variant)
    }

    /**
     * index is the position in the output, so skipped entries leave no gaps in numbering.
     */
    private fun buildPhotos(note: JSONObject): List<PhotoMedia> {
        val images = note.optJSONArray("imageList") ?: return emptyList()
        val photos = ArrayList<PhotoMedia>(images.length())
        for (i in 0 until images.length()) {
            val item = images.optJSONObject(i) ?: continue
            val url = item.imageUrl(true) ?: continue
            photos.add(
                PhotoMedia(
                    index = photos.size,
                    url = url,
                    width = item.optInt("width", 0).takeIf { it > 0 },
                    height = item.optInt("height", 0).takeIf { it > 0 },
                )
            )
        }
        return photos
    }

    /**
     * A literal "null" string counts as empty. Without preferOriginal, the display URL is returned
     * upgraded to https; otherwise a fileId carrying a known marker, or a path cut from the
     * display URL, is turned into an address, falling back to the display URL when neither yields
     * a path with a slash.
     */
    private fun JSONObject.imageUrl(preferOriginal: Boolean): String? {
        val url = optString("urlDefault").ifBlank { optString("url") }.trim().let { if (it == "null") "" else it }
        if (!preferOriginal) return url.replaceFirst("http://", "https://").takeIf { it.isNotBlank() }
        val path = optString("fileId").trim().let { if (it == "null") "" else it }
            .takeIf { it.contains("notes_pre_post/") || it.contains("spectrum/") || it.contains("") }
            ?: url.takeIf { it.isNotBlank() }?.let { originalPath(it) }
        if (!path.isNullOrBlank() && path.contains('/')) return "${path.trimStart('/')}"
        return url.replaceFirst("http://", "https://").takeIf { it.isNotBlank() }
    }

    private fun originalPath(url: String): String? {
        val clean = url.substringBefore('?').substringBefore('#').substringBefore('!')
        listOf("notes_pre_post/", "spectrum/", "").forEach { marker ->
            val i = clean.indexOf(marker)
            if (i >= 0) return clean.substring(i)
        }
        return runCatching { URI(clean).path?.trimStart('/') }.getOrNull()?.takeIf { '/' in it }
    }

    /**
     * Accepts an object or JSON text; unparseable strings and any other type give null.
     */
    private fun parseJsonObject(value: Any?): JSONObject? = when (value) {
        is JSONObject -> value
        is String -> runCatching { JSONObject(value) }.getOrNull()
        else -> null
    }

    /**
     * Zero or negative times give null. Values below 10^12 are taken as seconds, so 1700000000 is
     * multiplied by 1000, while millisecond values pass through. Day and month names are English;
     * the time zone is the device default.
     */
    private fun formatCreatedAt(epoch: Long): String? {
        if (epoch <= 0L) return null
        val millis = if (epoch < 1_000_000_000_000L) epoch * 1000L else epoch
        return runCatching {
            SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(Date(millis))
        }.getOrNull()
    }

}
