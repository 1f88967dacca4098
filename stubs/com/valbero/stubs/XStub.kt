// Stands in for X (x.com, api.x.com, cdn.syndication.twimg.com and its media hosts): the syndication
// tweet-result, the guest-token page and guest/activate.json, GraphQL TweetResultByRestId (guest) and
// TweetDetail (logged-in session cookie), built from the stored X posts.
package com.valbero.stubs

import com.valbero.app.data.Platform
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

object XStub : PlatformStub, Resettable {
    override val hosts = setOf("x.com", "api.x.com", "twitter.com", "cdn.syndication.twimg.com")
    private val guestTokens: MutableSet<String> = ConcurrentHashMap.newKeySet()

    override fun reset() = guestTokens.clear()

    /**
     * Tokens stay valid until reset, though the gt cookie says Max-Age 10800, whereas guest tokens
     * from X expire.
     */
    private fun newGuestToken(): String =
        (1_800_000_000_000_000_000L + (Math.random() * 1e17).toLong()).toString().also { guestTokens += it }

    override fun handle(req: Req): Resp? {
        val p = req.path
        return when {
            req.host == "cdn.syndication.twimg.com" && p == "/tweet-result" -> syndication(req.query["id"].orEmpty())
            // Any non-blank authorization header is accepted here, where X checks the bearer token
            // itself.
            p.endsWith("/1.1/guest/activate.json") && req.method == "POST" ->
                if (req.header("authorization").isNullOrBlank()) unauthorized()
                else Resp.json(Stubs.obj("guest_token" to newGuestToken()))
            // The query id segment before the operation name is not checked, unlike X, where a
            // wrong query id fails.
            p.startsWith("/i/api/graphql/") -> graphql(req, p.substringAfterLast('/'))
            req.host == "x.com" && (p == "/" || p.isEmpty()) -> Resp.html(
                "<html><head><script>document.cookie=\"gt=${newGuestToken()}; Max-Age=10800; Domain=.x.com; Path=/; Secure\";" +
                    "</script></head><body></body></html>",
            )
            else -> null
        }
    }

    private fun unauthorized() = Resp.json(
        Stubs.obj("errors" to JSONArray().put(Stubs.obj("code" to 32, "message" to "Could not authenticate you."))), 401,
    )

    private fun syndication(id: String): Resp {
        val post = Stubs.post(Platform.X, id) ?: return Resp.json(JSONObject(), 404)
        if (post.requiresLogin) return Resp.json(Stubs.obj(
            "__typename" to "TweetTombstone",
            "tombstone" to Stubs.obj("text" to Stubs.obj("text" to "You must log in to see this post.")),
        ))
        return Resp.json(Stubs.obj(
            "__typename" to "Tweet", "id_str" to id, "lang" to "en",
            "text" to post.text, "full_text" to post.text,
            "created_at" to Stubs.twitterDate(post.time),
            "user" to user(post),
            "mediaDetails" to media(post),
        ))
    }

    private fun graphql(req: Req, operation: String): Resp {
        val vars = runCatching { JSONObject(req.query["variables"].orEmpty()) }.getOrNull()
            ?: return Resp.json(Stubs.obj("errors" to JSONArray().put(Stubs.obj("message" to "variables missing"))), 400)
        return when (operation) {
            "TweetResultByRestId" -> {
                if (req.header("x-guest-token") !in guestTokens) return Resp.json(
                    Stubs.obj("errors" to JSONArray().put(Stubs.obj("code" to 239, "message" to "Bad guest token."))), 403,
                )
                val post = Stubs.post(Platform.X, vars.optString("tweetId"))
                val result = when {
                    post == null -> null
                    post.requiresLogin -> Stubs.obj("__typename" to "TweetUnavailable", "reason" to "NsfwLoggedOut")
                    else -> tweet(post)
                }
                Resp.json(Stubs.obj("data" to Stubs.obj("tweetResult" to (result?.let { Stubs.obj("result" to it) } ?: JSONObject()))))
            }
            "TweetDetail" -> {
                val auth = req.cookie("auth_token")
                val ct0 = req.cookie("ct0")
                // A request with no ct0 cookie passes here without an x-csrf-token header, where X
                // requires both.
                if (auth == null || auth !in Stubs.xSessions || (ct0 != null && ct0 != req.header("x-csrf-token"))) {
                    return unauthorized()
                }
                val id = vars.optString("focalTweetId")
                val post = Stubs.post(Platform.X, id) ?: return Resp.json(Stubs.obj(
                    "data" to JSONObject(),
                    "errors" to JSONArray().put(Stubs.obj("message" to "_Missing: No status found with that ID.")),
                ))
                val entry = Stubs.obj(
                    "entryId" to "tweet-$id",
                    "content" to Stubs.obj(
                        "entryType" to "TimelineTimelineItem",
                        "itemContent" to Stubs.obj(
                            "itemType" to "TimelineTweet",
                            "tweet_results" to Stubs.obj("result" to tweet(post)),
                        ),
                    ),
                )
                Resp.json(Stubs.obj("data" to Stubs.obj("threaded_conversation_with_injections_v2" to Stubs.obj(
                    "instructions" to JSONArray().put(Stubs.obj("type" to "TimelineAddEntries", "entries" to JSONArray().put(entry))),
                ))))
            }
            else -> Resp.json(Stubs.obj("errors" to JSONArray().put(Stubs.obj("message" to "unknown operation"))), 404)
        }
    }

    private fun user(p: StubPost) = Stubs.obj(
        "id_str" to Stubs.shortCode(p.handle), "name" to p.authorName, "screen_name" to p.handle,
        "profile_image_url_https" to StubMedia.url("pbs.twimg.com", p, 'a').ifEmpty { null },
    )

    /** The GraphQL tweet object (core user + legacy fields). */
    private fun tweet(p: StubPost) = Stubs.obj(
        "__typename" to "Tweet", "rest_id" to p.id,
        "core" to Stubs.obj("user_results" to Stubs.obj("result" to Stubs.obj(
            "__typename" to "User", "rest_id" to Stubs.shortCode(p.handle), "legacy" to user(p),
        ))),
        "legacy" to Stubs.obj(
            "id_str" to p.id, "full_text" to p.text, "created_at" to Stubs.twitterDate(p.time),
            "extended_entities" to Stubs.obj("media" to media(p)),
        ),
    )

    /** Media entries: each video (MP4 or HLS variant), then each photo. */
    private fun media(p: StubPost): JSONArray {
        // Size is fixed at 1280 by 720 with a 16:9 ratio, bitrate is the whole file in bits, and
        // duration is whole seconds of file length over 12032 bytes, where X reports each video's
        // own values.
        val arr = JSONArray()
        p.videos.forEachIndexed { i, f ->
            val variant = if (p.hls) {
                Stubs.obj("content_type" to "application/x-mpegURL", "url" to StubMedia.hlsUrl("video.twimg.com", p, i))
            } else {
                Stubs.obj("content_type" to "video/mp4", "bitrate" to f.length() * 8, "url" to StubMedia.url("video.twimg.com", p, 'v', i))
            }
            arr.put(Stubs.obj(
                "id_str" to "${p.id}$i", "type" to "video",
                "original_info" to Stubs.obj("width" to 1280, "height" to 720),
                "video_info" to Stubs.obj(
                    "aspect_ratio" to JSONArray().put(16).put(9),
                    "duration_millis" to 1000L * maxOf(1, f.length() / (188 * 64)),
                    "variants" to JSONArray().put(variant),
                ),
            ))
        }
        p.images.forEachIndexed { i, f ->
            val size = StubMedia.size(f)
            arr.put(Stubs.obj(
                "id_str" to "${p.id}${p.videos.size + i}", "type" to "photo",
                "media_url_https" to StubMedia.url("pbs.twimg.com", p, 'i', i),
                "original_info" to Stubs.obj("width" to size?.first, "height" to size?.second),
            ))
        }
        return arr
    }

    /** Logs in an X account for [authToken]: TweetDetail then accepts requests carrying that cookie. */
    fun login(authToken: String = UUID.randomUUID().toString().replace("-", "")): String = authToken.also { Stubs.xSessions += it }
}
