package com.valbero.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

import org.json.JSONObject

/**
 * Resolves a bsky.app post to its media through the public AppView getPostThread,
 * which returns the video as an HLS playlist URL. A playlist yields one video;
 * otherwise the post's images are returned when they are requested.
 */
object BlueskyClient {

    private const val API = "https://public.api.bsky.app/xrpc/app.bsky.feed.getPostThread"

    /** @throws XApiClient.ApiException when the post can't be resolved or has no media. */
    suspend fun fetch(client: OkHttpClient, link: String, includeImages: Boolean): TweetInfo = withContext(Dispatchers.IO) {
        val handle = PlatformLink.blueskyHandle(link)
            ?: throw XApiClient.ApiException(404, "bluesky handle not found")
        val rkey = PlatformLink.blueskyRkey(link)
            ?: throw XApiClient.ApiException(404, "bluesky rkey not found")
        val atUri = "at://$handle/app.bsky.feed.post/$rkey"
        val url = (API.toHttpUrlOrNull() ?: throw XApiClient.ApiException(404, "bad api url")).newBuilder()
            .addQueryParameter("uri", atUri)
            .addQueryParameter("depth", "0")
            .build()
        val body = load(client, url.toString())
        // runCatching turns a body that isn't JSON into null, so it is reported as 502 instead of
        // escaping as a JSONException.
        val json = runCatching { JSONObject(body) }.getOrNull()
            ?: throw XApiClient.ApiException(502, "bluesky bad json")
        // A 2xx response can still carry an error field. Its value is added to the message and
        // reported as 404.
        if (json.has("error")) {
            throw XApiClient.ApiException(404, "bluesky ${json.optString("error")}")
        }
        val post = json.optJSONObject("thread")?.optJSONObject("post")
            ?: throw XApiClient.ApiException(404, "bluesky post not found")
        parse(post, rkey, includeImages)
    }

    /**
     * Blocking call, run on the IO dispatcher because fetch wraps it in withContext. The body is
     * read before the status check so the error path also consumes it inside use, which closes the
     * response.
     */
    private fun load(client: OkHttpClient, url: String): String {
        val req = Request.Builder().url(url).get().build()
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw XApiClient.ApiException(resp.code, "bluesky HTTP ${resp.code}")
            return body
        }
    }

    /**
     * Video takes priority: images are looked at only when there is no playlist and includeImages
     * is true. When neither yields media the method throws, so an image-only post with
     * includeImages false fails with 404.
     */
    private fun parse(post: JSONObject, rkey: String, includeImages: Boolean): TweetInfo {
        val author = post.optJSONObject("author")
        val record = post.optJSONObject("record")
        val createdAt = record?.optString("createdAt").orEmpty()

        // For quote posts the playlist lives in embed.media; for direct videos it's
        // embed itself. Both carry $type and playlist.
        val media = post.optJSONObject("embed")?.let { embed ->
            embed.optJSONObject("media") ?: embed
        }

        var videos: List<VideoMedia> = emptyList()
        var photos: List<PhotoMedia> = emptyList()

        if (media != null) {
            val type = media.optString("\$type")
            // optString returns an empty string for a missing key. The playlist is kept only when
            // $type contains "video", ignoring case, and the playlist is non-blank.
            val playlist = media.optString("playlist").takeIf { type.contains("video", true) && it.isNotBlank() }
            if (playlist != null) {
                // A missing or zero aspectRatio dimension becomes null. For example, width 1920
                // and height 0 give width 1920 and height null. The same values are set on the
                // variant and on the video.
                val ar = media.optJSONObject("aspectRatio")
                videos = listOf(
                    VideoMedia(
                        variants = listOf(
                            MediaVariant(
                                bitrate = null,
                                contentType = "application/vnd.apple.mpegurl",
                                url = playlist,
                                width = ar?.optInt("width", 0)?.takeIf { it > 0 },
                                height = ar?.optInt("height", 0)?.takeIf { it > 0 },
                            ),
                        ),
                        posterUrl = media.optString("thumbnail").takeIf { it.isNotBlank() },
                        durationMs = null,
                        aspectRatioW = ar?.optInt("width", 0)?.takeIf { it > 0 },
                        aspectRatioH = ar?.optInt("height", 0)?.takeIf { it > 0 },
                    ),
                )
            } else if (includeImages) {
                val images = media.optJSONArray("images")
                if (images != null) {
                    val acc = ArrayList<PhotoMedia>(images.length())
                    for (i in 0 until images.length()) {
                        // Entries that aren't objects are skipped. fullsize is preferred and thumb
                        // is the fallback, and the chosen value must start with "http" or the
                        // image is dropped.
                        val img = images.optJSONObject(i) ?: continue
                        val url = img.optString("fullsize").takeIf { it.startsWith("http") }
                            ?: img.optString("thumb").takeIf { it.startsWith("http") }
                            ?: continue
                        val ar = img.optJSONObject("aspectRatio")
                        // index is taken from acc.size, so indices stay contiguous after skips: if
                        // the second of three images is dropped, the other two get 0 and 1.
                        acc.add(
                            PhotoMedia(
                                index = acc.size,
                                url = url,
                                width = ar?.optInt("width", 0)?.takeIf { it > 0 },
                                height = ar?.optInt("height", 0)?.takeIf { it > 0 },
                            ),
                        )
                    }
                    photos = acc
                }
            }
        }

        if (videos.isEmpty() && photos.isEmpty()) {
            throw XApiClient.ApiException(404, "bluesky post has no media")
        }
        return TweetInfo(
            id = rkey,
            authorName = author?.optString("displayName").orEmpty(),
            screenName = author?.optString("handle").orEmpty(),
            avatarUrl = author?.optString("avatar").orEmpty(),
            createdAt = formatCreatedAt(createdAt),
            text = record?.optString("text").orEmpty(),
            videos = videos,
            photos = photos,
            platform = Platform.BLUESKY,
        )
    }

    /**
     * Only timestamps ending in a literal Z are parsed, first with milliseconds and then without.
     * A value that neither pattern parses, or a blank one, returns null instead of throwing.
     */
    private fun formatCreatedAt(raw: String): String? {
        if (raw.isBlank()) return null
        val d = runCatching {
            java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", java.util.Locale.ENGLISH)
                .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
                .parse(raw)
        }.getOrNull() ?: runCatching {
            java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", java.util.Locale.ENGLISH)
                .apply { timeZone = java.util.TimeZone.getTimeZone("UTC") }
                .parse(raw)
        }.getOrNull() ?: return null
        // The output formatter has no time zone set, so it uses the device default zone, and Z
        // prints that zone's offset, not the UTC of the input.
        return java.text.SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", java.util.Locale.ENGLISH).format(d)
    }
}
