// Stands in for Bilibili's web API (api.bilibili.com: x/web-interface/view, x/player/playurl with DASH
// video and audio streams, x/web-interface/nav), the video pages and the b23.tv short link, built from
// the stored Bilibili posts (one page per stored video). A stored video file holds both tracks, so the
// audio stream is served from the same file. nav answers the user of a SESSDATA the test logs in.
package com.valbero.stubs

import com.valbero.app.data.Platform
import org.json.JSONArray
import java.util.concurrent.ConcurrentHashMap

/**
 * Answers the view, playurl and nav calls, the video pages and b23.tv links from the stored posts;
 * unlike Bilibili, where the av id and each page's cid are numbers of their own, here aid is a
 * hash of the bvid and cid is aid * 1000 + page index, which playurl reverses.
 */
object BilibiliStub : PlatformStub, Resettable {
    override val hosts = setOf("api.bilibili.com", "www.bilibili.com", "b23.tv")
    private const val CDN = "upos-sz-mirrorcos.bilivideo.com"

    data class User(val mid: Long, val name: String, val vipLabel: String = "")

    /** SESSDATA cookie value -> the account it is logged in as. */
    val sessions = ConcurrentHashMap<String, User>()

    override fun reset() = sessions.clear()

    /** The numeric av id a post also answers to. */
    fun aid(post: StubPost): Long = post.id.hashCode().toLong() and 0x7fffffff

    override fun handle(req: Req): Resp? {
        val q = req.query
        return when {
            req.host == "b23.tv" -> {
                val post = Stubs.byShortCode(Platform.BILIBILI, req.path.trim('/')) ?: return Resp.html("<html>not found</html>", 404)
                Resp.redirect("https://www.bilibili.com/video/${post.id}/")
            }
            req.path == "/x/web-interface/nav" -> {
                val user = req.cookie("SESSDATA")?.let { sessions[it] }
                    ?: return Resp.json(Stubs.obj("code" to -101, "message" to "账号未登录", "data" to Stubs.obj("isLogin" to false)))
                Resp.json(ok(Stubs.obj("isLogin" to true, "mid" to user.mid, "uname" to user.name,
                    "vip_label" to Stubs.obj("text" to user.vipLabel))))
            }
            req.path == "/x/web-interface/view" -> find(q)?.let { Resp.json(ok(view(it))) } ?: notFound()
            req.path == "/x/player/playurl" -> {
                val post = find(q) ?: return notFound()
                val page = ((q["cid"]?.toLongOrNull() ?: 0) - aid(post) * 1000).toInt()
                if (page !in post.videos.indices) return notFound()
                Resp.json(ok(Stubs.obj("dash" to dash(post, page))))
            }
            req.path.startsWith("/video/") -> {
                val ref = req.path.removePrefix("/video/").trim('/')
                if (find(mapOf("bvid" to ref)) == null) Resp.html("<html>not found</html>", 404) else Resp.html("<html></html>")
            }
            else -> null
        }
    }

    private fun find(q: Map<String, String>): StubPost? = q["bvid"]?.let { Stubs.post(Platform.BILIBILI, it) }
        ?: q["aid"]?.toLongOrNull()?.let { a -> Stubs.posts(Platform.BILIBILI).firstOrNull { aid(it) == a } }

    private fun ok(data: Any) = Stubs.obj("code" to 0, "message" to "0", "data" to data)

    private fun notFound() = Resp.json(Stubs.obj("code" to -404, "message" to "啥都木有"))

    private fun view(post: StubPost) = Stubs.obj(
        "bvid" to post.id, "aid" to aid(post), "title" to post.text, "pubdate" to post.time / 1000,
        "pic" to StubMedia.url("i0.hdslb.com", post, 'i').ifEmpty { null },
        "owner" to Stubs.obj("mid" to (post.handle.toLongOrNull() ?: (post.handle.hashCode().toLong() and 0x7fffffff)),
            "name" to post.authorName, "face" to StubMedia.url("i0.hdslb.com", post, 'a')),
        "pages" to JSONArray().apply {
            post.videos.forEachIndexed { i, f ->
                put(Stubs.obj("cid" to aid(post) * 1000 + i, "page" to i + 1, "part" to "P${i + 1}",
                    "duration" to maxOf(1, f.length() / (188 * 64)), "dimension" to Stubs.obj("width" to 1920, "height" to 1080)))
            }
        },
    )

    private fun dash(post: StubPost, page: Int): Any {
        val url = StubMedia.url(CDN, post, 'v', page)
        // Bandwidth here is the file's total bit count, not a per-second rate, and the audio entry
        // points at the same file.
        val bits = post.videos[page].length() * 8
        return Stubs.obj(
            "video" to JSONArray().put(Stubs.obj("id" to 80, "baseUrl" to url, "backupUrl" to JSONArray(),
                "bandwidth" to bits, "mimeType" to "video/mp4", "codecs" to "avc1.640032",
                "width" to 1920, "height" to 1080, "frameRate" to "30.000")),
            "audio" to JSONArray().put(Stubs.obj("id" to 30280, "baseUrl" to "$url?track=30280", "backupUrl" to JSONArray(),
                "bandwidth" to bits / 8, "mimeType" to "audio/mp4", "codecs" to "mp4a.40.2")),
        )
    }
}
