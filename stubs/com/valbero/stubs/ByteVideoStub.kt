// Stands in for Toutiao and Xigua: the video pages (www.toutiao.com/video/<id>/ with its URL-encoded
// RENDER_DATA state; www.ixigua.com/<id> with window._SSR_HYDRATED_DATA, play URLs in base64) and the
// share short links (m.toutiao.com/is/<code>/, v.ixigua.com/<code>/), built from the stored Toutiao and
// Xigua posts; media on their CDN hosts.
package com.valbero.stubs

import com.valbero.app.data.Platform
import org.json.JSONArray
import java.net.URLEncoder
import java.util.Base64

/**
 * Serves the Toutiao and Xigua pages and short links from the stored posts; size and codec are
 * fixed at 1280x720 H.264 whatever the file holds, and duration is file bytes / 12032 (the HLS
 * segment size), not the video's real length.
 */
object ByteVideoStub : PlatformStub {
    override val hosts = setOf("www.toutiao.com", "m.toutiao.com", "www.ixigua.com", "v.ixigua.com")

    override fun handle(req: Req): Resp? {
        val xigua = req.host.endsWith("ixigua.com")
        val platform = if (xigua) Platform.XIGUA else Platform.TOUTIAO
        if (req.host == "m.toutiao.com" || req.host == "v.ixigua.com") {
            val post = Stubs.byShortCode(platform, req.path.removePrefix("/is/").trim('/')) ?: return notFound()
            return Resp.redirect(if (xigua) "https://www.ixigua.com/${post.id}" else "https://www.toutiao.com/video/${post.id}/")
        }
        val id = Regex(if (xigua) """^/(\d+)/?$""" else """^/video/(\d+)/?$""").find(req.path)?.groupValues?.get(1) ?: return null
        val post = Stubs.post(platform, id)?.takeIf { it.videos.isNotEmpty() } ?: return notFound()
        val url = StubMedia.url("v3-default.ixigua.com", post, 'v')
        // The bitrate is the file's total bits, not bits per second.
        val size = Stubs.obj("vwidth" to 1280, "vheight" to 720, "bitrate" to post.videos[0].length() * 8, "codec_type" to "h264")
        val duration = maxOf(1, post.videos[0].length() / (188 * 64))
        if (xigua) {
            val b64 = Base64.getEncoder().encodeToString(url.toByteArray())
            val video = Stubs.obj(
                "title" to post.text, "video_publish_time" to post.time / 1000, "video_duration" to duration,
                "poster_url" to StubMedia.url("p3-sign.toutiaoimg.com", post, 'i').ifEmpty { null },
                "user_info" to Stubs.obj("user_id" to post.handle, "name" to post.authorName,
                    "avatar_url" to StubMedia.url("p3-sign.toutiaoimg.com", post, 'a')),
                "videoResource" to Stubs.obj("normal" to Stubs.obj("video_list" to Stubs.obj(
                    "video_1" to size.put("main_url", b64).put("backup_url_1", b64)))),
            )
            val state = Stubs.obj("anyVideo" to Stubs.obj("gidInformation" to Stubs.obj("packerData" to Stubs.obj("video" to video))))
            return Resp.html("<html><script>window._SSR_HYDRATED_DATA=$state</script></html>")
        }
        val video = Stubs.obj(
            "title" to post.text, "publishTime" to post.time / 1000, "coverUrl" to StubMedia.url("p3-sign.toutiaoimg.com", post, 'i'),
            "userInfo" to Stubs.obj("userId" to post.handle, "name" to post.authorName,
                "avatarUrl" to StubMedia.url("p3-sign.toutiaoimg.com", post, 'a')),
            "duration" to duration,
            "videoPlayInfo" to Stubs.obj("video_list" to JSONArray().put(Stubs.obj("main_url" to url, "backup_url_1" to url, "video_meta" to size))),
        )
        val state = URLEncoder.encode(Stubs.obj("data" to Stubs.obj("initialVideo" to video)).toString(), "UTF-8")
        return Resp.html("<html><script id=\"RENDER_DATA\" type=\"application/json\">$state</script></html>")
    }

    private fun notFound() = Resp.html("<html>not found</html>", 404)
}
