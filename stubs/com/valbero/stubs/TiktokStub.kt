// Stands in for TikTok: the app API multi/aweme/detail (api16-normal-c-useast1a.tiktokv.com), the web
// video page with __UNIVERSAL_DATA_FOR_REHYDRATION__ (www.tiktok.com, which also sets the tt_chain_token
// cookie), the vm.tiktok.com short link, and its media hosts, built from the stored TikTok posts.
package com.valbero.stubs

import com.valbero.app.data.Platform
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

object TiktokStub : PlatformStub {
    private const val VIDEO_HOST = "v16m.tiktokcdn.com"
    private const val IMAGE_HOST = "p16-sign.tiktokcdn.com"
    override val hosts = setOf("www.tiktok.com", "m.tiktok.com", "vm.tiktok.com", "vt.tiktok.com", "api16-normal-c-useast1a.tiktokv.com")

    override fun handle(req: Req): Resp? {
        val p = req.path
        val cookie = listOf("Set-Cookie" to "tt_chain_token=${UUID.randomUUID()}; Path=/; Domain=.tiktok.com; Secure; HttpOnly")
        return when {
            req.host == "vm.tiktok.com" || req.host == "vt.tiktok.com" -> {
                val post = Stubs.byShortCode(Platform.TIKTOK, p.trim('/')) ?: return Resp.redirect("https://www.tiktok.com/")
                Resp.redirect("https://www.tiktok.com/@${post.handle}/video/${post.id}", 301)
            }
            p == "/aweme/v1/multi/aweme/detail/" && req.method == "POST" -> {
                val ids = Req.form(req.bodyText)["aweme_ids"].orEmpty().trim('[', ']').split(',').map { it.trim() }
                val details = JSONArray()
                ids.mapNotNull { Stubs.post(Platform.TIKTOK, it) }.forEach { details.put(DouyinStub.aweme(it, VIDEO_HOST, IMAGE_HOST)) }
                Resp.json(Stubs.obj("status_code" to 0, "aweme_details" to details))
            }
            p == "/" -> Resp.html("<html><body>TikTok</body></html>", headers = cookie)
            Regex("""^/@[^/]*/(?:video|photo)/(\d+)""").containsMatchIn(p) -> {
                val id = Regex("""/(?:video|photo)/(\d+)""").find(p)!!.groupValues[1]
                val post = Stubs.post(Platform.TIKTOK, id)
                // The page gives every video a fixed 720 by 1280 size and a duration of file
                // length over 12032 bytes, at least 1 (a 120,320-byte file gives 10), where TikTok
                // reports the video's own size and length.
                val detail = if (post == null) Stubs.obj("statusCode" to 10204, "statusMsg" to "item doesn't exist")
                else Stubs.obj("statusCode" to 0, "itemInfo" to Stubs.obj("itemStruct" to itemStruct(post)))
                val data = Stubs.obj("__DEFAULT_SCOPE__" to Stubs.obj("webapp.video-detail" to detail))
                Resp.html("<html><body><script id=\"__UNIVERSAL_DATA_FOR_REHYDRATION__\" type=\"application/json\">" +
                    "$data</script></body></html>", headers = cookie)
            }
            else -> null
        }
    }

    /** The web page's itemStruct. */
    private fun itemStruct(post: StubPost): JSONObject = Stubs.obj(
        "id" to post.id, "desc" to post.text, "createTime" to (post.time / 1000).toString(),
        "author" to Stubs.obj("uniqueId" to post.handle, "nickname" to post.authorName,
            "avatarThumb" to StubMedia.url(IMAGE_HOST, post, 'a')),
        "video" to Stubs.obj(
            "playAddr" to StubMedia.url(VIDEO_HOST, post, 'v'), "width" to 720, "height" to 1280,
            "duration" to post.videos.firstOrNull()?.let { maxOf(1, it.length() / (188 * 64)) },
        ),
        "imagePost" to if (post.videos.isEmpty() && post.images.isNotEmpty()) Stubs.obj("images" to JSONArray().apply {
            post.images.indices.forEach { i -> put(Stubs.obj("displayImage" to StubMedia.url(IMAGE_HOST, post, 'i', i))) }
        }) else null,
    )
}
