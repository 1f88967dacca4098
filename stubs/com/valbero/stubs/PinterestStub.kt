// Stands in for Pinterest: the PinResource endpoint (www.pinterest.com/resource/PinResource/get/), the
// pin pages and the pin.it short link, built from the stored Pinterest posts: a video pin's
// video_list (MP4, or HLS for an hls post), or its image / carousel images; media on its CDN hosts.
package com.valbero.stubs

import com.valbero.app.data.Platform
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Serves PinResource, pin pages and pin.it links from the stored Pinterest posts; a pin page is an
 * empty HTML shell, and each image gives only its orig size where Pinterest lists several sizes.
 */
object PinterestStub : PlatformStub {
    override val hosts = setOf("www.pinterest.com", "pin.it")

    override fun handle(req: Req): Resp? {
        if (req.host == "pin.it") {
            val post = Stubs.byShortCode(Platform.PINTEREST, req.path.trim('/')) ?: return Resp.html("<html>not found</html>", 404)
            return Resp.redirect("https://www.pinterest.com/pin/${post.id}/")
        }
        Regex("""^/pin/(\d+)/?$""").find(req.path)?.let {
            return if (Stubs.post(Platform.PINTEREST, it.groupValues[1]) == null) Resp.html("<html>not found</html>", 404) else Resp.html("<html></html>")
        }
        if (req.path != "/resource/PinResource/get/") return null
        val id = runCatching { JSONObject(req.query["data"].orEmpty()).getJSONObject("options").getString("id") }.getOrNull()
        val post = id?.let { Stubs.post(Platform.PINTEREST, it) } ?: return Resp.json(Stubs.obj("resource_response" to Stubs.obj(
            "status" to "failure", "code" to 30, "message" to "Pin not found.", "http_status" to 404)), 404)
        val images = post.images.indices.map { i ->
            val size = StubMedia.size(post.images[i])
            Stubs.obj("orig" to Stubs.obj("url" to StubMedia.url("i.pinimg.com", post, 'i', i), "width" to size?.first, "height" to size?.second))
        }
        // The description is always empty, whatever the post holds.
        val pin = Stubs.obj(
            "id" to post.id, "title" to post.text, "description" to "",
            "created_at" to SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.ENGLISH)
                .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(post.time)),
            "pinner" to Stubs.obj("username" to post.handle, "full_name" to post.authorName,
                "image_medium_url" to StubMedia.url("i.pinimg.com", post, 'a')),
            "images" to images.firstOrNull(),
            "videos" to if (post.videos.isEmpty()) null else Stubs.obj("video_list" to Stubs.obj(
                if (post.hls) "V_HLSV4" to Stubs.obj("url" to StubMedia.hlsUrl("v1.pinimg.com", post), "width" to 1280, "height" to 720)
                else "V_720P" to Stubs.obj("url" to StubMedia.url("v1.pinimg.com", post, 'v'), "width" to 1280, "height" to 720,
                    "duration" to 1000L * maxOf(1, post.videos[0].length() / (188 * 64))),
            )),
            "carousel_data" to if (images.size > 1) Stubs.obj("carousel_slots" to JSONArray().apply {
                images.forEach { put(Stubs.obj("images" to it)) }
            }) else null,
        )
        return Resp.json(Stubs.obj("resource_response" to Stubs.obj("status" to "success", "code" to 0, "data" to pin)))
    }
}
