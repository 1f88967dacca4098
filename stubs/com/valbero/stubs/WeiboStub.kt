// Stands in for Weibo: the ajax statuses/show endpoint (weibo.com), the post pages, and the t.cn share
// short link (-> weibo.com/<uid>/<id>), built from the stored Weibo posts; media on its CDN hosts.
package com.valbero.stubs

import com.valbero.app.data.Platform
import org.json.JSONArray

object WeiboStub : PlatformStub {
    override val hosts = setOf("weibo.com", "m.weibo.cn", "t.cn")

    override fun handle(req: Req): Resp? {
        if (req.host == "t.cn") {
            val post = Stubs.byShortCode(Platform.WEIBO, req.path.trim('/')) ?: return Resp.html("<html>not found</html>", 404)
            return Resp.redirect("https://weibo.com/${post.handle}/${post.id}")
        }
        if (req.path == "/ajax/statuses/show") {
            val post = Stubs.post(Platform.WEIBO, req.query["id"].orEmpty())
                ?: return Resp.json(Stubs.obj("ok" to 0, "message" to "该微博不存在"))
            return Resp.json(status(post))
        }
        val id = Regex("""^/(?:\d+|detail|status)/([A-Za-z0-9]+)$""").find(req.path)?.groupValues?.get(1) ?: return null
        // A known post's page is an empty document here, with none of the content Weibo's real
        // page carries.
        return if (Stubs.post(Platform.WEIBO, id) == null) Resp.html("<html>not found</html>", 404) else Resp.html("<html></html>")
    }

    private fun status(post: StubPost) = Stubs.obj(
        "ok" to 1, "idstr" to Stubs.shortCode(post.id), "mblogid" to post.id,
        "created_at" to Stubs.twitterDate(post.time), "text_raw" to post.text,
        "user" to Stubs.obj("idstr" to post.handle, "screen_name" to post.authorName,
            "avatar_hd" to StubMedia.url("wx1.sinaimg.cn", post, 'a')),
    ).apply {
        val pics = post.images.indices.map { pic(post, it) }
        val videos = post.videos.indices.map { video(post, it) }
        if (videos.size + pics.size > 1 && videos.isNotEmpty()) {
            // Mixed posts list their items in order: the photos, then the videos.
            put("mix_media_info", Stubs.obj("items" to JSONArray().apply {
                pics.forEach { put(Stubs.obj("type" to "pic", "data" to it)) }
                videos.forEach { put(Stubs.obj("type" to "video", "data" to Stubs.obj("media_info" to it))) }
            }))
        } else {
            put("pic_ids", JSONArray(post.images.indices.map { "p$it" }))
            put("pic_infos", Stubs.obj(*post.images.indices.map { "p$it" to pics[it] }.toTypedArray()))
            videos.firstOrNull()?.let { put("page_info", Stubs.obj("object_type" to "video", "media_info" to it)) }
        }
    }

    private fun pic(post: StubPost, i: Int): Any {
        val size = StubMedia.size(post.images[i])
        return Stubs.obj("largest" to Stubs.obj("url" to StubMedia.url("wx1.sinaimg.cn", post, 'i', i),
            "width" to size?.first, "height" to size?.second))
    }

    /**
     * Width and height are fixed at 1280 by 720 and bitrate is the file's whole size in bits, not
     * bits per second, where Weibo reports the video's own values.
     */
    private fun video(post: StubPost, i: Int) = Stubs.obj(
        "duration" to maxOf(1, post.videos[i].length() / (188 * 64)),
        "playback_list" to JSONArray().put(Stubs.obj("play_info" to Stubs.obj(
            "url" to StubMedia.url("f.video.weibocdn.com", post, 'v', i), "mime" to "video/mp4",
            "width" to 1280, "height" to 720, "bitrate" to post.videos[i].length() * 8,
        ))),
    )
}
