/*
 * Resolves a Weibo post through the public ajax statuses/show endpoint. A t.cn short link is
 * followed to the post URL first. Photos (pic_ids / pic_infos) and the video (page_info.media_info)
 * or a mixed post's items (mix_media_info) become media indexed in the post's order.
 */
package com.valbero.app.data

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONObject

object WeiboClient {
    private const val SHOW_URL = "https://weibo.com/ajax/statuses/show?id="

    /** @throws XApiClient.ApiException when the post can't be resolved or has no media. */
    suspend fun fetch(client: OkHttpClient, link: String, includeImages: Boolean): TweetInfo = withContext(Dispatchers.IO) {
        val id = PlatformLink.weiboRef(link)?.id
            ?: PlatformLink.weiboRef(ClientHttp.get(client, link, "weibo").first)?.id
            ?: throw XApiClient.ApiException(404, "weibo post id not found")
        val (_, body) = ClientHttp.get(client, SHOW_URL + id, "weibo", mapOf("Referer" to "https://weibo.com/"))
        val status = ClientHttp.json(body, "weibo")
        // A missing or deleted post answers ok = 0 with a message.
        if (status.optInt("ok", 1) != 1 || !status.has("user")) {
            throw XApiClient.ApiException(404, "weibo ${status.optString("message")}")
        }
        parse(id, status, includeImages)
    }

    private fun parse(id: String, s: JSONObject, includeImages: Boolean): TweetInfo {
        val videos = ArrayList<VideoMedia>()
        val photos = ArrayList<PhotoMedia>()
        // Indexes count only the media kept, so they stay contiguous in the post's order.
        fun addPhoto(pic: JSONObject?) {
            val best = pic?.optJSONObject("largest") ?: pic?.optJSONObject("original") ?: return
            val url = best.optString("url").takeIf { it.startsWith("http") } ?: return
            if (includeImages) photos += PhotoMedia(videos.size + photos.size, url,
                best.optInt("width").takeIf { it > 0 }, best.optInt("height").takeIf { it > 0 })
        }
        fun addVideo(info: JSONObject?) {
            buildVideo(videos.size + photos.size, info ?: return)?.let { videos += it }
        }
        val mix = s.optJSONObject("mix_media_info")?.optJSONArray("items")
        if (mix != null) {
            for (i in 0 until mix.length()) {
                val item = mix.optJSONObject(i) ?: continue
                val data = item.optJSONObject("data")
                if (item.optString("type") == "video") addVideo(data?.optJSONObject("media_info")) else addPhoto(data)
            }
        } else {
            val ids = s.optJSONArray("pic_ids")
            val infos = s.optJSONObject("pic_infos")
            for (i in 0 until (ids?.length() ?: 0)) addPhoto(infos?.optJSONObject(ids!!.optString(i)))
            addVideo(s.optJSONObject("page_info")?.optJSONObject("media_info"))
        }
        if (videos.isEmpty() && photos.isEmpty()) throw XApiClient.ApiException(404, "weibo post has no media")
        val user = s.optJSONObject("user")
        return TweetInfo(
            id = s.optString("mblogid").ifBlank { id },
            authorName = user?.optString("screen_name").orEmpty(),
            screenName = user?.optString("idstr").orEmpty(),
            avatarUrl = user?.optString("avatar_hd")?.ifBlank { null } ?: user?.optString("profile_image_url").orEmpty(),
            // Weibo already gives created_at as "EEE MMM dd HH:mm:ss Z yyyy".
            createdAt = s.optString("created_at").ifBlank { null },
            text = s.optString("text_raw").ifBlank { s.optString("text").replace(Regex("<[^>]+>"), "") },
            videos = videos,
            photos = photos,
            platform = Platform.WEIBO,
        )
    }

    /** The playback list's qualities, else the plain mp4 URLs, best first; null when none. */
    private fun buildVideo(index: Int, info: JSONObject): VideoMedia? {
        val variants = ArrayList<MediaVariant>()
        val list = info.optJSONArray("playback_list")
        for (i in 0 until (list?.length() ?: 0)) {
            val play = list!!.optJSONObject(i)?.optJSONObject("play_info") ?: continue
            val url = play.optString("url").takeIf { it.startsWith("http") } ?: continue
            variants += MediaVariant(
                bitrate = play.optLong("bitrate").takeIf { it > 0 },
                contentType = play.optString("mime").ifBlank { "video/mp4" },
                url = url,
                width = play.optInt("width").takeIf { it > 0 },
                height = play.optInt("height").takeIf { it > 0 },
            )
        }
        if (variants.isEmpty()) {
            listOf("mp4_720p_mp4", "mp4_hd_url", "mp4_sd_url", "stream_url")
                .mapNotNull { info.optString(it).takeIf { u -> u.startsWith("http") } }.distinct()
                .forEach { variants += MediaVariant(null, "video/mp4", it) }
        }
        if (variants.isEmpty()) return null
        return VideoMedia(
            index = index,
            posterUrl = null,
            durationMs = (info.optDouble("duration", 0.0) * 1000).toLong().takeIf { it > 0 },
            aspectRatioW = variants.firstNotNullOfOrNull { it.width },
            aspectRatioH = variants.firstNotNullOfOrNull { it.height },
            variants = variants,
        )
    }
}
