/*
 * Resolves a Bilibili video through the public web API: x/web-interface/view for the post and its
 * pages, then x/player/playurl per page for the DASH video and audio streams (or a plain durl file).
 * Each page is one VideoMedia. The session cookie is sent when given. fetchNav reads the logged-in
 * user from x/web-interface/nav.
 */
package com.valbero.app.data

import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject

object BilibiliClient {
    private const val API = "https://api.bilibili.com"

    /** The logged-in account as nav reports it. */
    data class NavProfile(val userId: String?, val userName: String?, val vipLabel: String?)

    /** @throws XApiClient.ApiException when the video can't be resolved or has no stream. */
    suspend fun fetch(
        client: OkHttpClient,
        link: String,
        includeImages: Boolean,
        cookieHeader: String?,
    ): TweetInfo = withContext(Dispatchers.IO) {
        // b23.tv short links carry no id until redirected.
        val ref = PlatformLink.bilibiliRef(link)
            ?: PlatformLink.bilibiliRef(ClientHttp.get(client, link, "bilibili").first)
            ?: throw XApiClient.ApiException(404, "bilibili video id not found")
        val query = if (ref.startsWith("av")) "aid=${ref.drop(2)}" else "bvid=$ref"
        val view = data(client, "$API/x/web-interface/view?$query", cookieHeader)
        val bvid = view.optString("bvid").ifBlank { ref }
        val pages = view.optJSONArray("pages")
        val parts = (0 until (pages?.length() ?: 0)).mapNotNull { pages!!.optJSONObject(it) }.ifEmpty { listOf(view) }
        val videos = parts.mapIndexed { i, page -> video(client, bvid, i, page, view.optString("pic"), cookieHeader) }
        val owner = view.optJSONObject("owner")
        TweetInfo(
            id = bvid,
            authorName = owner?.optString("name").orEmpty(),
            screenName = owner?.optLong("mid")?.takeIf { it > 0 }?.toString().orEmpty(),
            avatarUrl = owner?.optString("face").orEmpty(),
            createdAt = ClientHttp.createdAt(view.optLong("pubdate") * 1000),
            text = view.optString("title"),
            videos = videos,
            platform = Platform.BILIBILI,
        )
    }

    /** The logged-in user for [cookieHeader], or null when nav says the cookie is not logged in. */
    suspend fun fetchNav(okHttp: OkHttpClient, cookieHeader: String): NavProfile? = withContext(Dispatchers.IO) {
        val (_, body) = ClientHttp.get(okHttp, "$API/x/web-interface/nav", "bilibili", headers(cookieHeader))
        val root = ClientHttp.json(body, "bilibili")
        val d = root.optJSONObject("data")
        if (root.optInt("code", -1) != 0 || d == null || !d.optBoolean("isLogin")) return@withContext null
        NavProfile(
            userId = d.optLong("mid").takeIf { it > 0 }?.toString(),
            userName = d.optString("uname").ifBlank { null },
            vipLabel = d.optJSONObject("vip_label")?.optString("text")?.ifBlank { null },
        )
    }

    private fun headers(cookieHeader: String?): Map<String, String> =
        mapOf("Referer" to "https://www.bilibili.com/") + (cookieHeader?.let { mapOf("Cookie" to it) } ?: emptyMap())

    /** The `data` of an API answer; a non-zero code is reported as the matching HTTP status. */
    private fun data(client: OkHttpClient, url: String, cookieHeader: String?): JSONObject {
        val root = ClientHttp.json(ClientHttp.get(client, url, "bilibili", headers(cookieHeader)).second, "bilibili")
        val code = root.optInt("code", -1)
        if (code != 0) {
            val status = when (code) { -403, -101 -> 403; -412 -> 429; else -> 404 }
            throw XApiClient.ApiException(status, "bilibili $code ${root.optString("message")}")
        }
        return root.optJSONObject("data") ?: throw XApiClient.ApiException(404, "bilibili empty data")
    }

    private fun video(client: OkHttpClient, bvid: String, index: Int, page: JSONObject, cover: String, cookieHeader: String?): VideoMedia {
        val play = data(client, "$API/x/player/playurl?bvid=$bvid&cid=${page.optLong("cid")}&fnval=16&fourk=1", cookieHeader)
        val dash = play.optJSONObject("dash")
        val variants = dash?.optJSONArray("video")?.let(::streams)
            ?: play.optJSONArray("durl")?.optJSONObject(0)?.let { d ->
                listOf(MediaVariant(null, "video/mp4", d.optString("url"), backupUrls = urls(d.optJSONArray("backup_url"))))
            }.orEmpty()
        if (variants.isEmpty()) throw XApiClient.ApiException(404, "bilibili no stream")
        val dim = page.optJSONObject("dimension")
        return VideoMedia(
            index = index,
            posterUrl = page.optString("first_frame").ifBlank { cover }.ifBlank { null },
            durationMs = page.optLong("duration").takeIf { it > 0 }?.times(1000),
            aspectRatioW = dim?.optInt("width")?.takeIf { it > 0 },
            aspectRatioH = dim?.optInt("height")?.takeIf { it > 0 },
            variants = variants,
            audioVariants = dash?.optJSONArray("audio")?.let(::streams).orEmpty(),
        )
    }

    /** DASH representations; the API names each field in camelCase and in snake_case. */
    private fun streams(arr: JSONArray): List<MediaVariant> = (0 until arr.length()).mapNotNull { i ->
        val s = arr.optJSONObject(i) ?: return@mapNotNull null
        val url = s.optString("baseUrl").ifBlank { s.optString("base_url") }.takeIf { it.startsWith("http") }
            ?: return@mapNotNull null
        MediaVariant(
            bitrate = s.optLong("bandwidth").takeIf { it > 0 },
            contentType = s.optString("mimeType").ifBlank { s.optString("mime_type") },
            url = url,
            width = s.optInt("width").takeIf { it > 0 },
            height = s.optInt("height").takeIf { it > 0 },
            fps = s.optString("frameRate").ifBlank { s.optString("frame_rate") }.toDoubleOrNull()?.roundToInt(),
            codec = s.optString("codecs").ifBlank { null },
            backupUrls = urls(s.optJSONArray("backupUrl") ?: s.optJSONArray("backup_url")),
        )
    }

    private fun urls(arr: JSONArray?): List<String> =
        (0 until (arr?.length() ?: 0)).map { arr!!.optString(it) }.filter { it.startsWith("http") }
}
