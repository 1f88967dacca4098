// Stands in for Douyin: the share short link (v.douyin.com -> www.iesdouyin.com/share/video/<id>/),
// the share page, and the app API aweme/v1/aweme/detail (api.amemv.com), plus its media hosts,
// built from the stored Douyin posts.
package com.valbero.stubs

import com.valbero.app.data.Platform
import org.json.JSONArray

/**
 * Serves the short link, a share page holding only the aweme id, and the detail API, all from the
 * stored Douyin posts.
 */
object DouyinStub : PlatformStub {
    override val hosts = setOf("v.douyin.com", "www.douyin.com", "www.iesdouyin.com", "api.amemv.com")

    override fun handle(req: Req): Resp? {
        val p = req.path
        return when {
            req.host == "v.douyin.com" -> {
                val post = Stubs.byShortCode(Platform.DOUYIN, p.trim('/')) ?: return Resp.html("<html>not found</html>", 404)
                Resp.redirect("https://www.iesdouyin.com/share/video/${post.id}/")
            }
            req.host == "api.amemv.com" && p == "/aweme/v1/aweme/detail/" -> {
                val id = req.query["aweme_id"].orEmpty()
                val post = Stubs.post(Platform.DOUYIN, id) ?: return Resp.json(Stubs.obj(
                    "status_code" to 0, "aweme_detail" to null,
                    "filter_detail" to Stubs.obj("aweme_id" to id, "filter_reason" to "status_deleted"),
                ))
                Resp.json(Stubs.obj("status_code" to 0, "aweme_detail" to aweme(post, "v26-web.douyinvod.com", "p3-sign.douyinpic.com")))
            }
            Regex("""/(?:share/)?(?:video|note)/(\d+)""").containsMatchIn(p) -> {
                val id = Regex("""(\d+)""").find(p.substringAfter("/video/").substringAfter("/note/"))?.value.orEmpty()
                val post = Stubs.post(Platform.DOUYIN, id) ?: return Resp.html("<html>not found</html>", 404)
                Resp.html("<html><body><script>window._ROUTER_DATA={\"aweme_id\":\"${post.id}\"}</script></body></html>")
            }
            else -> null
        }
    }

    /** The app API's aweme object (also TikTok's app shape), with media on [videoHost] / [imageHost]. */
    fun aweme(post: StubPost, videoHost: String, imageHost: String) = Stubs.obj(
        "aweme_id" to post.id, "desc" to post.text, "create_time" to post.time / 1000,
        "author" to Stubs.obj(
            "nickname" to post.authorName, "unique_id" to post.handle, "short_id" to Stubs.shortCode(post.handle),
            "avatar_thumb" to urls(StubMedia.url(imageHost, post, 'a')),
        ),
        "video" to post.videos.firstOrNull()?.let { f ->
            val addr = urls(StubMedia.url(videoHost, post, 'v')).put("width", 720).put("height", 1280).put("data_size", f.length())
            // Width and height are fixed at 720x1280 whatever the file holds, duration is 1000 ms
            // per 12032 file bytes (at least one second), and bit_rate is the file's total bits,
            // not a per-second rate.
            Stubs.obj(
                "play_addr" to addr, "width" to 720, "height" to 1280, "duration" to 1000L * maxOf(1, f.length() / (188 * 64)),
                "bit_rate" to JSONArray().put(Stubs.obj("bit_rate" to f.length() * 8, "is_h265" to 0, "play_addr" to addr)),
                "cover" to post.images.firstOrNull()?.let { urls(StubMedia.url(imageHost, post, 'i')) },
            )
        },
        "images" to if (post.videos.isEmpty() && post.images.isNotEmpty()) JSONArray().apply {
            post.images.forEachIndexed { i, f ->
                val size = StubMedia.size(f)
                put(urls(StubMedia.url(imageHost, post, 'i', i)).put("width", size?.first ?: 0).put("height", size?.second ?: 0)
                    .put("display_image", urls(StubMedia.url(imageHost, post, 'i', i))))
            }
        } else null,
    )

    private fun urls(url: String) = Stubs.obj("url_list" to JSONArray().apply { if (url.isNotEmpty()) put(url) })
}
