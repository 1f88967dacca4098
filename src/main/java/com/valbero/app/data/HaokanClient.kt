/*
 * Resolves a Haokan video through its public page in JSON form (v?vid=..&_format=json), whose
 * data.apiData.curVideoMeta lists the clarities (clarityUrl) with their sizes and bitrates.
 */
package com.valbero.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient

object HaokanClient {

    /** @throws XApiClient.ApiException when the video can't be resolved or has no play URL. */
    suspend fun fetch(client: OkHttpClient, link: String, includeImages: Boolean): TweetInfo = withContext(Dispatchers.IO) {
        val vid = PlatformLink.haokanVid(link) ?: throw XApiClient.ApiException(404, "haokan vid not found")
        val (_, body) = ClientHttp.get(client, "https://haokan.baidu.com/v?vid=$vid&_format=json", "haokan")
        val root = ClientHttp.json(body, "haokan")
        val meta = root.optJSONObject("data")?.optJSONObject("apiData")?.optJSONObject("curVideoMeta")
        if (root.optInt("errno", -1) != 0 || meta == null) {
            throw XApiClient.ApiException(404, "haokan ${root.optString("error")}")
        }
        val list = meta.optJSONArray("clarityUrl")
        val variants = (0 until (list?.length() ?: 0)).mapNotNull { i ->
            val c = list!!.optJSONObject(i) ?: return@mapNotNull null
            // vodVideoHW is "<height>$$<width>".
            val hw = c.optString("vodVideoHW").split("$$").mapNotNull { it.toIntOrNull() }
            MediaVariant(
                bitrate = c.optLong("videoBps").takeIf { it > 0 },
                contentType = "video/mp4",
                url = c.optString("url").takeIf { it.startsWith("http") } ?: return@mapNotNull null,
                width = hw.getOrNull(1),
                height = hw.getOrNull(0),
            )
        }
        if (variants.isEmpty()) throw XApiClient.ApiException(404, "haokan video has no play url")
        val author = meta.optJSONObject("mth")
        val best = variants.maxByOrNull { it.pixels }
        TweetInfo(
            id = vid,
            authorName = author?.optString("author_name").orEmpty(),
            screenName = author?.optString("mthid").orEmpty(),
            avatarUrl = author?.optString("author_photo").orEmpty(),
            createdAt = ClientHttp.createdAt(meta.optLong("publish_time") * 1000),
            text = meta.optString("title"),
            videos = listOf(
                VideoMedia(
                    index = 0,
                    posterUrl = meta.optString("poster").ifBlank { null },
                    durationMs = meta.optLong("duration").takeIf { it > 0 }?.times(1000),
                    aspectRatioW = best?.width,
                    aspectRatioH = best?.height,
                    variants = variants,
                ),
            ),
            platform = Platform.HAIKAN,
        )
    }
}
