// Stands in for Xiaohongshu: the share short link (xhslink.com -> note page with xsec_token) and the
// note pages (www.xiaohongshu.com/explore/<id>, /discovery/item/<id>) that carry the note in
// window.__INITIAL_STATE__, plus its media hosts, built from the stored Xiaohongshu posts. A note page
// needs the xsec_token its share link gives.
package com.valbero.stubs

import com.valbero.app.data.Platform
import org.json.JSONArray
import java.security.MessageDigest

object XiaohongshuStub : PlatformStub {
    override val hosts = setOf("xhslink.com", "xhslink.cn", "www.xiaohongshu.com", "xiaohongshu.com")

    /** The xsec_token a share link of note [id] carries. */
    fun token(id: String): String = MessageDigest.getInstance("SHA-256").digest("xsec$id".toByteArray())
        .take(12).joinToString("") { "%02x".format(it) }

    override fun handle(req: Req): Resp? {
        if (req.host.startsWith("xhslink.")) {
            val post = Stubs.byShortCode(Platform.XIAOHONGSHU, req.path.trim('/').substringAfterLast('/'))
                ?: return Resp.html("<html>not found</html>", 404)
            return Resp.redirect("https://www.xiaohongshu.com/discovery/item/${post.id}?xsec_token=${token(post.id)}&xsec_source=app_share")
        }
        val id = Regex("""^/(?:explore|discovery/item)/([0-9a-fA-F]{24})""").find(req.path)?.groupValues?.get(1) ?: return null
        val post = Stubs.post(Platform.XIAOHONGSHU, id)?.takeIf { req.query["xsec_token"] == token(id) }
        val map = Stubs.obj()
        if (post != null) map.put(id, Stubs.obj("note" to note(post)))
        return Resp.html("<html><head><script>window.__INITIAL_STATE__={\"note\":{\"noteDetailMap\":$map," +
            "\"currentNoteId\":undefined}}</script></head><body></body></html>")
    }

    private fun note(post: StubPost) = Stubs.obj(
        "noteId" to post.id, "type" to if (post.videos.isNotEmpty()) "video" else "normal",
        "title" to post.text.lineSequence().first(), "desc" to post.text, "time" to post.time,
        "user" to Stubs.obj("nickname" to post.authorName, "userId" to post.handle,
            "avatar" to StubMedia.url("sns-avatar-qc.xhscdn.com", post, 'a')),
        "imageList" to JSONArray().apply {
            post.images.forEachIndexed { i, f ->
                val size = StubMedia.size(f)
                put(Stubs.obj("urlDefault" to StubMedia.url("sns-webpic-qc.xhscdn.com", post, 'i', i),
                    "width" to size?.first, "height" to size?.second))
            }
        },
        "video" to post.videos.firstOrNull()?.let { f ->
            Stubs.obj(
                "consumer" to Stubs.obj("originVideoKey" to StubMedia.url("sns-video-bd.xhscdn.com", post, 'v')),
                "capa" to Stubs.obj("duration" to maxOf(1, f.length() / (188 * 64))),
            )
        },
    )
}
