/*
 * Resolves an AcFun video from its public page, whose window.videoInfo holds the title, author,
 * time and, in currentVideoInfo.ksPlayJson (a JSON string), the HLS representations of the video.
 */
package com.valbero.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject

/**
 * Nothing is fetched when the link itself yields no id; unlike the Bilibili, Toutiao/Xigua and
 * Pinterest clients, no redirect is followed to look for one, and the call fails at once with 404.
 */
object AcfunClient {

    /** @throws XApiClient.ApiException when the video can't be resolved or has no stream. */
    suspend fun fetch(client: OkHttpClient, link: String, includeImages: Boolean): TweetInfo = withContext(Dispatchers.IO) {
        val id = PlatformLink.acfunId(link) ?: throw XApiClient.ApiException(404, "acfun id not found")
        // The page is fetched with the tag "acfun", and only the body is kept; a non-2xx answer
        // has already thrown with its HTTP code.
        val html = ClientHttp.get(client, "https://www.acfun.cn/v/ac$id", "acfun").second
        val info = ClientHttp.jsonAfter(html, "window.videoInfo")
            ?: throw XApiClient.ApiException(404, "acfun video not found")
        // ksPlayJson is a string, so it is parsed a second time; a blank or malformed string
        // leaves play null, reps null and variants empty, which ends in the 404 below.
        val play = runCatching { JSONObject(info.optJSONObject("currentVideoInfo")?.optString("ksPlayJson").orEmpty()) }.getOrNull()
        // Only the first adaptationSet is read; its representations become the candidate variants.
        val reps = play?.optJSONArray("adaptationSet")?.optJSONObject(0)?.optJSONArray("representation")
        // Highest first: the repository downloads the first playlist variant.
        val variants = (0 until (reps?.length() ?: 0)).mapNotNull { i ->
            val r = reps!!.optJSONObject(i) ?: return@mapNotNull null
            // Backup URLs are taken as they stand, with no http check.
            val backups = r.optJSONArray("backupUrl")
            // avgBitrate is multiplied by 1000, so 2000 becomes 2000000; frameRate is truncated,
            // so 29.97 gives 29; a representation whose url doesn't start with http is dropped.
            MediaVariant(
                bitrate = r.optLong("avgBitrate").takeIf { it > 0 }?.times(1000),
                contentType = "application/x-mpegURL",
                url = r.optString("url").takeIf { it.startsWith("http") } ?: return@mapNotNull null,
                width = r.optInt("width").takeIf { it > 0 },
                height = r.optInt("height").takeIf { it > 0 },
                fps = r.optDouble("frameRate", 0.0).toInt().takeIf { it > 0 },
                codec = r.optString("codecs").ifBlank { null },
                backupUrls = (0 until (backups?.length() ?: 0)).map { backups!!.optString(it) },
            )
        }.sortedByDescending { it.pixels }
        if (variants.isEmpty()) throw XApiClient.ApiException(404, "acfun video has no stream")
        // variants[0] is the entry with the most pixels after the sort, so the aspect ratio below
        // follows the best stream.
        val user = info.optJSONObject("user")
        TweetInfo(
            id = id,
            authorName = user?.optString("name").orEmpty(),
            screenName = user?.optString("id").orEmpty(),
            avatarUrl = user?.optString("headUrl").orEmpty(),
            createdAt = ClientHttp.createdAt(info.optLong("createTimeMillis")),
            text = info.optString("title"),
            videos = listOf(
                VideoMedia(
                    index = 0,
                    posterUrl = info.optString("coverUrl").ifBlank { null },
                    durationMs = info.optJSONObject("currentVideoInfo")?.optLong("durationMillis")?.takeIf { it > 0 },
                    aspectRatioW = variants[0].width,
                    aspectRatioH = variants[0].height,
                    variants = variants,
                ),
            ),
            platform = Platform.ACFUN,
        )
    }
}
