/*
 * Turns a tweet JSON response into a TweetInfo that holds the author, text, creation time and
 * numbered video and photo entries. parse first picks the tweet object to read from, then collects
 * its raw media entries and drops repeated ones. Each entry is classified, then converted to a
 * photo or video payload. Author, text and creation time are found by depth-first searches that
 * start from that same tweet object and return the first match. The object keeps no state, so
 * calls are independent.
 */
package com.valbero.app.data

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Extracts video variants and photo URLs from tweet JSON responses.
 */
object TweetParser {

    /**
     * Media passes through three stages: raw entries, typed payloads, then final lists. Missing
     * user, text or time fields become empty strings, while a missing creation time stays null.
     */
    fun parse(id: String, json: JSONObject, includePhotos: Boolean = true): TweetInfo {
        val root = locateRootTweet(json, id)
        val mediaList = mediaEntries(root)
        val payloads = mutableListOf<MediaPayload>()
        val seen = mutableSetOf<String>()

        for (m in mediaList) {
            // An entry with no id, URL or poster has no key, so it is dropped rather than risk
            // counting it twice.
            val key = dedupeKey(m) ?: continue
            if (!seen.add(key)) continue
            when (mediaTypeOf(m)) {
                // When includePhotos is false, photo entries are skipped before conversion, so
                // they never take up an index.
                MediaType.PHOTO -> if (includePhotos) {
                    photoOf(m)?.let { payloads += it }
                }
                MediaType.GIF,
                MediaType.VIDEO -> videoOf(m)?.let { payloads += it }
            }
        }

        val videoMedias = mutableListOf<VideoMedia>()
        val photoMedias = mutableListOf<PhotoMedia>()
        // Indexes count positions in the combined payload order, so videos and photos share one
        // sequence; a photo followed by a video gives photo index 0 and video index 1.
        for ((idx, p) in payloads.withIndex()) {
            when (p) {
                is MediaPayload.Vid -> videoMedias += p.media.copy(index = idx)
                is MediaPayload.Pic -> photoMedias += PhotoMedia(idx, p.url, p.width, p.height)
            }
        }

        // These searches start from the chosen tweet object, not the whole response, so they read
        // fields of that tweet first.
        val user = findUserInfo(root)
        val text = findText(root)
        val createdAt = findCreatedAt(root)

        return TweetInfo(
            id = id,
            authorName = user?.name ?: "",
            screenName = user?.screen ?: "",
            avatarUrl = user?.avatar ?: "",
            createdAt = createdAt,
            text = text ?: "",
            videos = videoMedias,
            photos = photoMedias,
        )
    }

    private fun locateRootTweet(json: JSONObject, tweetId: String): JSONObject {
        // The data.tweetResult.result path is tried first; when that result wraps its content in a
        // "tweet" object, the inner object is used.
        json.optJSONObject("data")?.optJSONObject("tweetResult")?.optJSONObject("result")?.let {
            return it.optJSONObject("tweet") ?: it
        }
        // If neither the known path nor the id search finds a tweet, the whole response is treated
        // as the tweet.
        findTweetById(json, tweetId)?.let { return it }
        return json
    }

    /**
     * Searches depth-first through objects and arrays and returns the first match; object keys are
     * visited in the order the JSONObject iterator gives.
     */
    private fun findTweetById(node: Any?, tweetId: String): JSONObject? {
        when (node) {
            is JSONObject -> {
                node.optJSONObject("tweet_results")?.optJSONObject("result")?.let { r ->
                    val rid = r.optString("rest_id").ifBlank {
                        r.optJSONObject("tweet")?.optString("rest_id") ?: ""
                    }
                    if (rid == tweetId) return r.optJSONObject("tweet") ?: r
                }
                // A plain object whose own rest_id equals the id counts as a match, even without a
                // tweet_results wrapper.
                if (node.optString("rest_id") == tweetId) return node
                val keys = node.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val v = node.opt(k)
                    val found = when (v) {
                        is JSONObject -> findTweetById(v, tweetId)
                        is JSONArray -> findTweetById(v, tweetId)
                        else -> null
                    }
                    if (found != null) return found
                }
            }
            is JSONArray -> {
                for (i in 0 until node.length()) {
                    val found = findTweetById(node.opt(i), tweetId)
                    if (found != null) return found
                }
            }
        }
        return null
    }

    /**
     * Sources are tried in order: legacy extended_entities, legacy entities, mediaDetails, then
     * separate photos and video fields. An empty array counts as absent and passes on to the next
     * source.
     */
    private fun mediaEntries(root: JSONObject): List<JSONObject> {
        val legacy = root.optJSONObject("legacy")
        var arr = legacy?.optJSONObject("extended_entities")?.optJSONArray("media")
        if (arr == null || arr.length() == 0) arr = legacy?.optJSONObject("entities")?.optJSONArray("media")
        if (arr != null && arr.length() > 0) return arr.toList()

        val md = root.optJSONArray("mediaDetails")
        if (md != null && md.length() > 0) return md.toList()

        // When no source is found, this fallback may return an empty list, which leaves the tweet
        // with no media.
        val compat = mutableListOf<JSONObject>()
        root.optJSONArray("photos")?.let { p ->
            for (i in 0 until p.length()) p.optJSONObject(i)?.let { compat += it }
        }
        root.optJSONObject("video")?.let { compat += it }
        return compat
    }

    private fun JSONArray.toList(): List<JSONObject> {
        val out = ArrayList<JSONObject>(length())
        for (i in 0 until length()) {
            optJSONObject(i)?.let { out += it }
        }
        return out
    }

    /**
     * The type string is compared in lower case, so "Photo" and "PHOTO" both map to PHOTO.
     */
    private fun mediaTypeOf(m: JSONObject): MediaType {
        val t = (m.optString("type").lowercase(Locale.ENGLISH))
        return when {
            t == "photo" -> MediaType.PHOTO
            t == "animated_gif" -> MediaType.GIF
            t == "video" -> MediaType.VIDEO
            // An entry with no known type but with video_info or variants counts as video;
            // anything else falls back to photo.
            m.optJSONObject("video_info") != null || m.optJSONArray("variants") != null -> MediaType.VIDEO
            else -> MediaType.PHOTO
        }
    }

    /**
     * The id_str value is preferred; otherwise the media URL without its query is used, so
     * "a.jpg?name=small" and "a.jpg?name=large" give the same key. A separate video object, which
     * has neither, is keyed by its poster.
     */
    private fun dedupeKey(m: JSONObject): String? {
        val id = m.optString("id_str")
        if (id.isNotBlank()) return id
        var u = m.optString("media_url_https").ifBlank { m.optString("url") }.ifBlank { m.optString("poster") }
        u = u.substringBefore('?')
        return u.ifBlank { null }
    }

    private fun photoOf(m: JSONObject): MediaPayload.Pic? {
        var url = m.optString("media_url_https").ifBlank { m.optString("url") }
        if (url.isBlank()) return null
        // Video thumbnail images are rejected, so the still image of a video is not also listed as
        // a photo.
        if (url.contains("amplify_video_thumb") || url.contains("tweet_video_thumb")) return null
        val orig = m.optJSONObject("original_info")
        val w = orig?.optInt("width")?.takeIf { it > 0 }
        val h = orig?.optInt("height")?.takeIf { it > 0 }
        // Any existing query is replaced, so "a.jpg?format=jpg&name=small" becomes
        // "a.jpg?name=orig".
        val base = url.substringBefore('?')
        return MediaPayload.Pic("$base?name=orig", w, h)
    }

    private fun videoOf(m: JSONObject): MediaPayload.Vid? {
        val vi = m.optJSONObject("video_info")
        // An entry with no variants array, either inside video_info or at the top level, produces
        // no payload.
        val variantsArr = vi?.optJSONArray("variants") ?: m.optJSONArray("variants") ?: return null
        val variants = parseVariants(variantsArr)
        if (variants.isEmpty()) return null

        // Any one of three signals marks the entry as a GIF: the animated_gif type, a "gif"
        // contentType, or a variant URL containing /tweet_video/.
        val isGif = m.optString("type").lowercase(Locale.ENGLISH) == "animated_gif" ||
            m.optString("contentType").equals("gif", ignoreCase = true) ||
            variants.any { it.url.contains("/tweet_video/", ignoreCase = true) }
        val kind = if (isGif) MediaKind.GIF else MediaKind.VIDEO
        val poster = listOf(
            m.optString("media_url_https"),
            m.optString("poster"),
            m.optString("thumbnail"),
        ).firstOrNull { it.isNotBlank() }

        // The first positive duration is used, checking video_info, then durationMs, then
        // duration_millis; zero or missing values give null.
        val durationMs = vi?.optLong("duration_millis", 0L)?.takeIf { it > 0 }
            ?: m.optLong("durationMs", 0L).takeIf { it > 0 }
            ?: m.optLong("duration_millis", 0L).takeIf { it > 0 }

        val aspect = vi?.optJSONArray("aspect_ratio") ?: m.optJSONArray("aspectRatio")
        val origInfo = m.optJSONObject("original_info")
        val srcW = origInfo?.optInt("width")?.takeIf { it > 0 }
        val srcH = origInfo?.optInt("height")?.takeIf { it > 0 }
        // Display size comes from the aspect ratio when present, so [16, 9] gives width 16 and
        // height 9. Otherwise the pixel size from original_info is used.
        val dispW = aspect?.optInt(0)?.takeIf { it > 0 } ?: srcW
        val dispH = aspect?.optInt(1)?.takeIf { it > 0 } ?: srcH

        // Index 0 is a placeholder; parse replaces it with the payload position through copy.
        val media = VideoMedia(
            index = 0,
            kind = kind,
            posterUrl = poster,
            durationMs = durationMs,
            aspectRatioW = dispW,
            aspectRatioH = dispH,
            variants = variants,
            origWidth = srcW,
            origHeight = srcH,
        )
        return MediaPayload.Vid(media)
    }

    private fun parseVariants(arr: JSONArray?): List<MediaVariant> {
        if (arr == null) return emptyList()
        val out = mutableListOf<MediaVariant>()
        for (i in 0 until arr.length()) {
            val v = arr.optJSONObject(i) ?: continue
            // A variant without a url or src value is skipped; the content type falls back through
            // contentType, content_type, then type.
            val url = v.optString("url").ifBlank { v.optString("src") }
            if (url.isBlank()) continue
            val contentType = v.optString("contentType").ifBlank {
                v.optString("content_type").ifBlank { v.optString("type") }
            }
            // Only a JSON number is accepted as a bitrate, so a string such as "832000" gives
            // null.
            val bitrate = if (v.has("bitrate") && !v.isNull("bitrate") && v.opt("bitrate") is Number) {
                v.optLong("bitrate")
            } else null
            out += MediaVariant(
                bitrate = bitrate,
                contentType = contentType,
                url = url,
            )
        }
        return out
    }

    private fun findText(node: Any?): String? {
        when (node) {
            is JSONObject -> {
                // Returns the first non-blank full_text found depth-first, checking an object's
                // own field before its children.
                node.optString("full_text", null)?.takeIf { it.isNotBlank() }?.let { return it }
                val keys = node.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    findText(node.opt(k))?.let { return it }
                }
            }
            is JSONArray -> {
                for (i in 0 until node.length()) {
                    findText(node.opt(i))?.let { return it }
                }
            }
        }
        return null
    }

    private data class UserInfo(val name: String?, val screen: String?, val avatar: String?)

    private fun findUserInfo(node: Any?): UserInfo? {
        when (node) {
            is JSONObject -> {
                // Any object with a non-blank screen_name is taken as the user. In the avatar URL,
                // "_normal." is replaced with "_200x200." to ask for a larger image.
                node.optString("screen_name", null)?.takeIf { it.isNotBlank() }?.let {
                    val av = node.optString("profile_image_url_https", null)?.takeIf { s -> s.isNotBlank() }
                        ?.replace("_normal.", "_200x200.")
                    val name = node.optString("name", null)?.takeIf { s -> s.isNotBlank() }
                    return UserInfo(name, it, av)
                }
                val keys = node.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    findUserInfo(node.opt(k))?.let { return it }
                }
            }
            is JSONArray -> {
                for (i in 0 until node.length()) {
                    findUserInfo(node.opt(i))?.let { return it }
                }
            }
        }
        return null
    }

    private fun findCreatedAt(node: Any?): String? {
        when (node) {
            is JSONObject -> {
                // The creation time nested under legacy or tweet is checked before a bare field,
                // so tweet fields win over nested ones.
                node.optJSONObject("legacy")?.optString("created_at")?.takeIf { it.isNotBlank() }?.let { return it }
                node.optJSONObject("tweet")?.optString("created_at")?.takeIf { it.isNotBlank() }?.let { return it }
                // A bare created_at only counts when this object is not a user object
                node.optString("created_at", null)?.takeIf { it.isNotBlank() && node.optString("screen_name").isBlank() }?.let { return it }
                val keys = node.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    findCreatedAt(node.opt(k))?.let { return it }
                }
            }
            is JSONArray -> {
                for (i in 0 until node.length()) {
                    findCreatedAt(node.opt(i))?.let { return it }
                }
            }
        }
        return null
    }

    /**
     * Keeps photo and video results in a single ordered list, so parse can number them before
     * splitting them by kind.
     */
    private sealed interface MediaPayload {
        data class Pic(val url: String, val width: Int?, val height: Int?) : MediaPayload
        data class Vid(val media: VideoMedia) : MediaPayload
    }

    /**
     * This raw classification decides only which converter runs; videoOf decides separately
     * between GIF and VIDEO for the stored kind.
     */
    private enum class MediaType { VIDEO, GIF, PHOTO }
}
