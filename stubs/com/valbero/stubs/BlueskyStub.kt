// Stands in for Bluesky's public AppView (public.api.bsky.app: app.bsky.feed.getPostThread) and its
// video/image hosts (video.bsky.app, cdn.bsky.app), built from the stored Bluesky posts. A video is
// always an HLS playlist, as the AppView gives it.
package com.valbero.stubs

import com.valbero.app.data.Platform
import org.json.JSONArray

/**
 * Answers getPostThread with the post alone, without the parent or replies the AppView gives; the
 * DID is made from the handle, and the cid is "bafy" plus the post id rather than a content hash.
 */
object BlueskyStub : PlatformStub {
    override val hosts = setOf("public.api.bsky.app")

    override fun handle(req: Req): Resp? {
        if (req.path != "/xrpc/app.bsky.feed.getPostThread") return null
        val uri = req.query["uri"] ?: return error("InvalidRequest", "Params must have the property \"uri\"")
        val m = Regex("""^at://([^/]+)/app\.bsky\.feed\.post/([^/]+)$""").find(uri)
            ?: return error("InvalidRequest", "Invalid at-uri: $uri")
        val (actor, rkey) = m.destructured
        val post = Stubs.post(Platform.BLUESKY, rkey)?.takeIf { it.handle == actor || did(it) == actor }
            ?: return error("NotFound", "Post not found: $uri")
        val author = Stubs.obj(
            "did" to did(post), "handle" to post.handle, "displayName" to post.authorName,
            "avatar" to StubMedia.url("cdn.bsky.app", post, 'a').ifEmpty { null },
        )
        val embed = when {
            post.videos.isNotEmpty() -> Stubs.obj(
                "\$type" to "app.bsky.embed.video#view", "cid" to "bafy${post.id}",
                "playlist" to StubMedia.hlsUrl("video.bsky.app", post),
                "aspectRatio" to Stubs.obj("width" to 1280, "height" to 720),
            )
            post.images.isNotEmpty() -> Stubs.obj("\$type" to "app.bsky.embed.images#view", "images" to JSONArray().apply {
                post.images.forEachIndexed { i, f ->
                    val size = StubMedia.size(f)
                    put(Stubs.obj(
                        "thumb" to StubMedia.url("cdn.bsky.app", post, 'i', i), "fullsize" to StubMedia.url("cdn.bsky.app", post, 'i', i),
                        "alt" to "", "aspectRatio" to Stubs.obj("width" to size?.first, "height" to size?.second),
                    ))
                }
            })
            else -> null
        }
        val view = Stubs.obj(
            "uri" to "at://${did(post)}/app.bsky.feed.post/${post.id}", "cid" to "bafy${post.id}", "author" to author,
            "record" to Stubs.obj("\$type" to "app.bsky.feed.post", "text" to post.text, "createdAt" to Stubs.isoDate(post.time)),
            "indexedAt" to Stubs.isoDate(post.time),
        )
        embed?.let { view.put("embed", it) }
        return Resp.json(Stubs.obj("thread" to Stubs.obj("\$type" to "app.bsky.feed.defs#threadViewPost", "post" to view)))
    }

    private fun did(p: StubPost) = "did:plc:${Stubs.shortCode(p.handle)}"

    private fun error(code: String, message: String) = Resp.json(Stubs.obj("error" to code, "message" to message), 400)
}
