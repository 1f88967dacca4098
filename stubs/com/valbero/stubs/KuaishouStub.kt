// Stands in for Kuaishou: the share short link (v.kuaishou.com -> www.kuaishou.com/short-video/<id>) and
// the video pages (www.kuaishou.com/short-video/<id>, m.gifshow.com/fw/photo/<id>) that carry the post in
// window.INIT_STATE, plus its media hosts, built from the stored Kuaishou posts.
package com.valbero.stubs

import com.valbero.app.data.Platform
import org.json.JSONArray

object KuaishouStub : PlatformStub {
    override val hosts = setOf("v.kuaishou.com", "www.kuaishou.com", "m.gifshow.com", "v.m.chenzhongtech.com")

    override fun handle(req: Req): Resp? {
        if (req.host == "v.kuaishou.com") {
            val post = Stubs.byShortCode(Platform.KUAISHOU, req.path.trim('/')) ?: return Resp.html("<html>not found</html>", 404)
            return Resp.redirect("https://www.kuaishou.com/short-video/${post.id}")
        }
        val id = Regex("""^/(?:short-video|fw/photo|photo)/([A-Za-z0-9_-]+)""").find(req.path)?.groupValues?.get(1) ?: return null
        val post = Stubs.post(Platform.KUAISHOU, id)
        val state = Stubs.obj("visionVideoDetail" to if (post == null) Stubs.obj("status" to 404) else Stubs.obj("status" to 1, "photo" to photo(post)))
        return Resp.html("<html><head><script>window.INIT_STATE = $state;</script></head><body></body></html>")
    }

    private fun photo(post: StubPost) = Stubs.obj(
        "photoId" to post.id, "caption" to post.text, "timestamp" to post.time,
        "userName" to post.authorName, "userId" to post.handle,
        "headUrl" to StubMedia.url("tx2.a.yximgs.com", post, 'a'),
        "width" to 720, "height" to 1280,
        "duration" to post.videos.firstOrNull()?.let { 1000L * maxOf(1, it.length() / (188 * 64)) },
        "coverUrls" to JSONArray().apply { if (post.images.isNotEmpty()) put(Stubs.obj("url" to StubMedia.url("tx2.a.yximgs.com", post, 'i'))) },
        "mainMvUrls" to JSONArray().apply {
            post.videos.indices.forEach { put(Stubs.obj("url" to StubMedia.url("v2.kwaicdn.com", post, 'v', it))) }
        },
        // Photo posts ("atlas") give paths on the image host, as the page does.
        "ext_params" to if (post.videos.isEmpty() && post.images.isNotEmpty()) Stubs.obj("atlas" to Stubs.obj("list" to JSONArray().apply {
            post.images.indices.forEach { put(StubMedia.url("tx2.a.yximgs.com", post, 'i', it).substringAfter("tx2.a.yximgs.com")) }
        })) else null,
    )
}
