/*
 * Fetches the JSON for one tweet from X's web endpoints, trying logged-in GraphQL when LoginStore
 * holds a session, then the public syndication endpoint, then GraphQL with a guest token. Each
 * GraphQL path loops over query IDs from XConstants and accepts the first response whose tree
 * contains a video_info key, keeping the last error to rethrow. LoginStore is shared state: it
 * supplies the session and caches the guest token along with a use counter that guestToken
 * updates. All HTTP goes through the blocking get and post helpers, which turn any non-2xx status
 * into an ApiException carrying that status.
 */
package com.valbero.app.data

import android.util.Log
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.net.URLEncoder
import java.util.UUID
import java.util.regex.Pattern

/**
 * Wraps X's (Twitter) internal endpoints.
 *
 * Three paths, tried in this order (first success wins):
 *  1. Authed GraphQL — ONLY when the user is logged in.
 *  2. syndication.twimg.com — tombstoned tweets are refused with 403.
 *  3. Anonymous GraphQL (guest token + bearer) — last resort.
 *
 * Every known query ID is attempted per-operation (a failed request or a response
 * without video advances to the next ID).
 */
class XApiClient(
    private val okHttp: OkHttpClient,
    private val loginStore: LoginStore,
) {

    /** HTTP status carried so callers can distinguish 403 "needs login" from real errors. */
    class ApiException(val code: Int, message: String) : Exception(message)

    /** Fetch raw tweet JSON.
     *  Logged in:  authed GraphQL FIRST, falling back to the logged-out order on failure.
     *  Logged out: syndication first, anonymous GraphQL on refusal. */
    fun fetchTweet(tweetId: String): JSONObject {
        /**
         * Runs only when a session is stored. Any exception here, including the 404 raised when no
         * query ID returns video, is logged, and the logged-out chain below still runs, so an
         * authed failure never reaches the caller by itself.
         */
        loginStore.session.value?.let { session ->
            try {
                val j = tweetDetailGraphql(tweetId, session)
                debugRootShape(j, "authed")
                return j
            } catch (t: Exception) {
                Log.e(TAG, "authed graphql FAILED, falling back: ${t.javaClass.simpleName}: ${t.message}")
            }
        }

        /**
         * Records a 403 from syndication so the final error can name login as the cause even if
         * the anonymous call then fails for some other reason.
         */
        var restricted = false
        try {
            val json = syndicationTweet(tweetId)
            Log.d(TAG, "syndication OK, keys=${json.length()}")
            debugRootShape(json, "syndication")
            // Syndication's result is returned without the video_info check that both GraphQL
            // paths apply.
            return json
        } catch (e: ApiException) {
            // 403 = restricted tweet. Remember it but keep falling through to the
            // anonymous GraphQL attempt below. Other failures are logged and fall through too.
            if (e.code == 403) restricted = true
        } catch (t: Exception) {
            Log.e(TAG, "syndication FAILED: ${t.javaClass.simpleName}: ${t.message}", t)
        }

        try {
            val json = anonTweetResultGraphql(tweetId)
            debugRootShape(json, "anon")
            return json
        } catch (t: Exception) {
            // If syndication saw a restricted tweet, that's the real reason: the user
            // must log in to access it.
            if (restricted) throw ApiException(403, "tweet restricted: login required")
            // Without an earlier 403, the anonymous path's own error, such as the last query ID's
            // failure, propagates unchanged.
            throw t
        }
    }

    /**
     * Used only for logging. It reports the keys under data and where video data sits, and
     * swallows every Throwable so an odd shape can never break a fetch.
     */
    private fun debugRootShape(json: JSONObject, tag: String) {
        try {
            val dataObj = json.optJSONObject("data")
            val dataKeys = dataObj?.keys()?.asSequence()?.toList() ?: emptyList<String>()
            // A tweet can be video-bearing under `data.*` (GraphQL shape) OR under
            // `legacy.extended_entities.media` (syndication shape). Walk the whole tree
            // to log where (if anywhere) each of them lives.
            val videoPath = findPath(json, "video_info", "data")
            val legacyMediaPath = findLegacyMediaPath(json)
            Log.d(TAG, "rootShape[$tag]: dataKeys=$dataKeys videoPath=$videoPath legacyMediaPath=$legacyMediaPath")
        } catch (_: Throwable) {}
    }

    /**
     * Depth-first search that returns the path of the first object holding key, without the key
     * itself. The root is labelled with prefix, so for {data:{entries:[{content:{video_info}}]}}
     * with prefix "data" the trace goes data.data, then data.data.entries[], then
     * data.data.entries[][0], and returns "data.data.entries[][0].content". Returns null when
     * nothing matches.
     */
    private fun findPath(node: Any?, key: String, prefix: String): String? {
        when (node) {
            is JSONObject -> {
                // Checked before descending, so an object holding the key wins over any deeper
                // match below it.
                if (node.has(key)) return prefix
                for (k in node.keys()) {
                    val v = node.opt(k)
                    val hit = when (v) {
                        is JSONObject -> findPath(v, key, "$prefix.$k")
                        is JSONArray -> findPath(v, key, "$prefix.$k[]")
                        else -> null
                    }
                    if (hit != null) return hit
                }
            }
            is JSONArray -> {
                for (i in 0 until node.length()) {
                    val hit = findPath(node.opt(i), key, "$prefix[$i]")
                    if (hit != null) return hit
                }
            }
        }
        return null
    }

    /** Looks for the syndication shape: `.legacy.extended_entities.media`. */
    private fun findLegacyMediaPath(json: JSONObject): String? {
        // Same depth-first walk as findPath, but a hit is an object whose legacy child has an
        // extended_entities.media array. The returned path names that legacy object, for example
        // "json.legacy" when the root carries it.
        fun walk(node: Any?, prefix: String): String? {
            when (node) {
                is JSONObject -> {
                    val legacy = node.optJSONObject("legacy")
                    val media = legacy?.optJSONObject("extended_entities")?.optJSONArray("media")
                    if (media != null) return "$prefix.legacy"
                    for (k in node.keys()) {
                        val v = node.opt(k)
                        val hit = when (v) {
                            is JSONObject -> walk(v, "$prefix.$k")
                            is JSONArray -> walk(v, "$prefix.$k[]")
                            else -> null
                        }
                        if (hit != null) return hit
                    }
                }
                is JSONArray -> {
                    for (i in 0 until node.length()) {
                        walk(node.opt(i), "$prefix[$i]")?.let { return it }
                    }
                }
            }
            return null
        }
        return walk(json, "json")
    }

    /** syndication.twimg.com/tweet-result — works without auth; tombstones map to 403, other refusals to 404. */
    fun syndicationTweet(tweetId: String): JSONObject {
        val url = "https://cdn.syndication.twimg.com/tweet-result?id=$tweetId&lang=en&token=a"
        // A blank body becomes ApiException(-1) before parsing, since parsing an empty string
        // would throw a JSONException that carries no status code.
        val raw = get(
            url,
            mapOf(
                "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:138.0) Gecko/20100101 Firefox/138.0",
            ),
        ).takeIf { it.isNotBlank() } ?: throw ApiException(-1, "empty syndication response")
        Log.d(TAG, "syndication raw body len=${raw.length} head=${raw.take(120)}")
        val json = JSONObject(raw)
        // An empty object, an error field or a tombstone all count as a refusal. Only tombstones
        // map to 403, which fetchTweet reads as login required; everything else maps to 404.
        if (json.length() == 0 || json.has("errors") || json.has("error") ||
            json.optString("__typename") == "TweetTombstone" || json.has("tombstone")
        ) {
            val code = if (json.optString("__typename") == "TweetTombstone" || json.has("tombstone")) 403 else 404
            throw ApiException(code, "tweet not available via syndication")
        }
        return json
    }

    /** Obtain a guest token: reuse the cached one for up to 40 uses, else scrape it from
     *  the x.com page's `gt=` cookie script, else call guest/activate.
     *  Blocking HTTP — call off the main thread. */
    fun guestToken(): String {
        // The cached token is reused while fewer than 40 uses are recorded. Each reuse bumps the
        // counter, and a fresh token from either source below resets it to 0.
        loginStore.guestToken?.takeIf { loginStore.guestTokenUses < 40 }?.let { token ->
            loginStore.guestTokenUses = loginStore.guestTokenUses + 1
            return token
        }
        // Failures of any kind while scraping, including HTTP errors, are ignored so the activate
        // endpoints still get tried.
        try {
            val html = get("https://x.com", mapOf("Cookie" to "night_mode=2"))
            // Captures the value between gt= and the next semicolon in an inline cookie assignment
            // in the page HTML.
            val m = Pattern.compile("document\\.cookie=\"gt=([^;]+);").matcher(html)
            if (m.find()) {
                val token = m.group(1)
                loginStore.guestToken = token
                loginStore.guestTokenUses = 0
                return token
            }
        } catch (_: Exception) {}

        var lastErr: Throwable? = null
        // The two hosts are tried in order. A response without guest_token moves on without
        // setting lastErr, so if neither call throws, the generic -1 error is raised.
        for (url in listOf(
            "https://x.com/i/api/1.1/guest/activate.json",
            "https://api.x.com/1.1/guest/activate.json",
        )) {
            try {
                val resp = post(url, authHeaders(GUEST_ACTIVATE_BEARER), body = null)
                val token = JSONObject(resp).optString("guest_token")
                if (token.isNotBlank()) {
                    loginStore.guestToken = token
                    loginStore.guestTokenUses = 0
                    return token
                }
            } catch (t: Exception) {
                lastErr = t
            }
        }
        throw lastErr ?: ApiException(-1, "failed to obtain guest token")
    }

    /** Anonymous GraphQL — TweetResultByRestId. */
    fun anonTweetResultGraphql(tweetId: String): JSONObject {
        // Fetched once per call and shared by every query ID below, so one anonymous fetch counts
        // as a single use of a cached token.
        val token = guestToken()
        val variables = JSONObject()
            .put("tweetId", tweetId)
            .put("withCommunity", false)
            .put("includePromotedContent", false)
            .put("withVoice", false)
        val features =
            "{\"creator_subscriptions_tweet_preview_api_enabled\":true," +
                "\"communities_web_enable_tweet_community_results_fetch\":true," +
                "\"c9s_tweet_anatomy_moderator_badge_enabled\":true,\"articles_preview_enabled\":true," +
                "\"tweetypie_unmention_optimization_enabled\":true,\"responsive_web_edit_tweet_api_enabled\":true," +
                "\"graphql_is_translatable_rweb_tweet_is_translatable_enabled\":true," +
                "\"view_counts_everywhere_api_enabled\":true," +
                "\"longform_notetweets_consumption_enabled\":true," +
                "\"responsive_web_twitter_article_tweet_consumption_enabled\":true," +
                "\"tweet_awards_web_tipping_enabled\":false," +
                "\"creator_subscriptions_quote_tweet_preview_enabled\":false," +
                "\"freedom_of_speech_not_reach_fetch_enabled\":true," +
                "\"standardized_nudges_misinfo\":true," +
                "\"tweet_with_visibility_results_prefer_gql_limited_actions_policy_enabled\":true," +
                "\"tweet_with_visibility_results_prefer_gql_media_interstitial_enabled\":true," +
                "\"rweb_video_timestamps_enabled\":true,\"longform_notetweets_rich_text_read_enabled\":true," +
                "\"longform_notetweets_inline_media_enabled\":true,\"rweb_tipjar_consumption_enabled\":true," +
                "\"responsive_web_graphql_exclude_directive_enabled\":true," +
                "\"verified_phone_label_enabled\":false," +
                "\"responsive_web_graphql_timeline_navigation_enabled\":true," +
                "\"responsive_web_graphql_skip_user_profile_image_extensions_enabled\":false}"

        var lastErr: Throwable? = null
        // Every query ID gets the same variables and features. A 2xx response without video_info
        // records a 404 and moves on, and the last recorded error is thrown once the list runs
        // out; an empty list yields the -1 fallback.
        for (queryId in XConstants.ANON_TWEET_RESULT_QUERY_IDS) {
            try {
                val url = graphQlUrl(queryId, "TweetResultByRestId", variables, features)
                val resp = get(url, graphQlHeaders(WEB_BEARER, guestToken = token))
                val json = JSONObject(resp)
                if (containsVideoInfo(json)) return json
                lastErr = ApiException(404, "tweet not found (anon)")
            } catch (t: Exception) {
                lastErr = t
            }
        }
        throw lastErr ?: ApiException(-1, "anon graphql failed")
    }

    /** Authed GraphQL — TweetDetail with the logged-in cookie. Auth comes from
     *  cookies (auth_token + ct0). */
    fun tweetDetailGraphql(tweetId: String, session: LoginSession): JSONObject {
        val variables = JSONObject()
            .put("focalTweetId", tweetId)
            .put("with_rux_injections", false)
            .put("includePromotedContent", true)
            .put("withCommunity", true)
            .put("withQuickPromoteEligibilityTweetFields", true)
            .put("withBirdwatchNotes", true)
            .put("withVoice", true)
            .put("withV2Timeline", true)
        val features =
            "{\"rweb_tipjar_consumption_enabled\":true," +
                "\"responsive_web_graphql_exclude_directive_enabled\":true," +
                "\"verified_phone_label_enabled\":false," +
                "\"creator_subscriptions_tweet_preview_api_enabled\":true," +
                "\"responsive_web_graphql_timeline_navigation_enabled\":true," +
                "\"responsive_web_graphql_skip_user_profile_image_extensions_enabled\":false," +
                "\"communities_web_enable_tweet_community_results_fetch\":true," +
                "\"c9s_tweet_anatomy_moderator_badge_enabled\":true," +
                "\"articles_preview_enabled\":true," +
                "\"tweetypie_unmention_optimization_enabled\":true," +
                "\"responsive_web_edit_tweet_api_enabled\":true," +
                "\"graphql_is_translatable_rweb_tweet_is_translatable_enabled\":true," +
                "\"view_counts_everywhere_api_enabled\":true," +
                "\"longform_notetweets_consumption_enabled\":true," +
                "\"responsive_web_twitter_article_tweet_consumption_enabled\":true," +
                "\"tweet_awards_web_tipping_enabled\":false," +
                "\"creator_subscriptions_quote_tweet_preview_enabled\":false," +
                "\"freedom_of_speech_not_reach_fetch_enabled\":true," +
                "\"standardized_nudges_misinfo\":true," +
                "\"tweet_with_visibility_results_prefer_gql_limited_actions_policy_enabled\":true," +
                "\"rweb_video_timestamps_enabled\":true," +
                "\"longform_notetweets_rich_text_read_enabled\":true," +
                "\"longform_notetweets_inline_media_enabled\":true," +
                "\"responsive_web_enhance_cards_enabled\":false}"

        var lastErr: Throwable? = null
        // Same loop as the anonymous path, but with session cookies instead of a guest token. The
        // 404 recorded here is what fetchTweet logs before falling back.
        for (queryId in XConstants.TWEET_DETAIL_QUERY_IDS) {
            try {
                val url = graphQlUrl(queryId, "TweetDetail", variables, features)
                val resp = get(url, graphQlHeaders(WEB_BEARER, session = session))
                val json = JSONObject(resp)
                if (containsVideoInfo(json)) return json
                lastErr = ApiException(404, "tweet not found (authed)")
            } catch (t: Exception) {
                lastErr = t
            }
        }
        throw lastErr ?: ApiException(-1, "authed graphql failed")
    }

    /**
     * A result counts only if a video_info key exists somewhere in the tree, so a tweet that is
     * found but has no video is treated like a miss.
     */
    private fun containsVideoInfo(json: JSONObject): Boolean = recursiveHasVideoInfo(json)

    /**
     * Returns at the first video_info found. Arrays nested directly inside arrays are reached
     * through the JSONArray branch on recursion.
     */
    private fun recursiveHasVideoInfo(node: Any?): Boolean {
        when (node) {
            is JSONObject -> {
                if (node.has("video_info")) return true
                for (k in node.keys()) {
                    val v = node.opt(k)
                    if (v is JSONObject && recursiveHasVideoInfo(v)) return true
                    if (v is JSONArray) {
                        for (i in 0 until v.length()) {
                            if (recursiveHasVideoInfo(v.opt(i))) return true
                        }
                    }
                }
            }
            is JSONArray -> {
                for (i in 0 until node.length()) {
                    if (recursiveHasVideoInfo(node.opt(i))) return true
                }
            }
        }
        return false
    }

    private fun graphQlUrl(queryId: String, operation: String, variables: JSONObject, features: String): String {
        // Both JSON strings are form-encoded so their braces, quotes and commas survive as query
        // parameter values.
        val v = URLEncoder.encode(variables.toString(), "UTF-8")
        val f = URLEncoder.encode(features, "UTF-8")
        return "https://x.com/i/api/graphql/$queryId/$operation?variables=$v&features=$f"
    }

    /** GraphQL headers. guest path: x-guest-token; authed path: auth_token/ct0 cookies
     *  + matching csrf header. */
    private fun graphQlHeaders(
        bearer: String,
        guestToken: String? = null,
        session: LoginSession? = null,
    ): Map<String, String> {
        // Without a session, a random value of 32 hex characters (a 36-character UUID minus its 4
        // hyphens) fills x-csrf-token and no ct0 cookie is sent. With a session, the header and
        // the ct0 cookie carry the same session value.
        val ct0 = session?.ct0 ?: UUID.randomUUID().toString().replace("-", "")
        var cookie = ""
        // The trailing "; " keeps a separator before the night_mode cookie appended next.
        if (session != null) cookie += "auth_token=${session.authToken}; ct0=$ct0; "
        cookie += "night_mode=2"
        val map = mutableMapOf(
            "Authorization" to bearer,
            "x-twitter-active-user" to "yes",
            "x-twitter-client-language" to "en",
            "x-csrf-token" to ct0,
            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:138.0) Gecko/20100101 Firefox/138.0",
            "Cookie" to cookie,
        )
        // Both optional headers are added when both arguments are given; the callers here pass
        // only one of them.
        if (session != null) {
            map["x-twitter-auth-type"] = "OAuth2Session"
        }
        if (guestToken != null) {
            map["x-guest-token"] = guestToken
        }
        return map
    }

    /**
     * Headers for guest/activate carry no cookie, and the csrf value is a fresh random
     * 32-character string on every call.
     */
    private fun authHeaders(bearer: String): Map<String, String> {
        val csrf = UUID.randomUUID().toString().replace("-", "")
        return mapOf(
            "Authorization" to bearer,
            "x-twitter-active-user" to "yes",
            "x-twitter-client-language" to "en",
            "x-csrf-token" to csrf,
            "User-Agent" to "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:138.0) Gecko/20100101 Firefox/138.0",
        )
    }

    /**
     * Blocking call, so it must run off the main thread. The whole body is read before the status
     * check so that error messages can include its first 200 characters, and use closes the
     * response on both paths.
     */
    private fun get(url: String, headers: Map<String, String>): String {
        val req = Request.Builder().url(url).apply { headers.forEach { (k, v) -> header(k, v) } }.get().build()
        okHttp.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (resp.code !in 200..299) throw ApiException(resp.code, "HTTP ${resp.code}: ${body.take(200)}")
            return body
        }
    }

    /** GET with a browser User-Agent and `Accept: *&#47;*` (plus [extraHeaders]); returns the body text. */
    fun getText(url: String, extraHeaders: Map<String, String> = emptyMap()): String {
        // extraHeaders are added last, so a caller can override the User-Agent or Accept value.
        val headers = buildMap {
            put("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:138.0) Gecko/20100101 Firefox/138.0")
            put("Accept", "*/*")
            putAll(extraHeaders)
        }
        return get(url, headers)
    }

    private fun post(url: String, headers: Map<String, String>, body: String?): String {
        // OkHttp's post needs a non-null body, so a null body is sent as an empty one with no
        // content type.
        val reqBody = body?.toRequestBody(null)
        val req = Request.Builder().url(url)
            .apply { headers.forEach { (k, v) -> header(k, v) } }
            .post(reqBody ?: ByteArray(0).toRequestBody(null)).build()
        okHttp.newCall(req).execute().use { resp ->
            val b = resp.body?.string().orEmpty()
            if (resp.code !in 200..299) throw ApiException(resp.code, "HTTP ${resp.code}: ${b.take(200)}")
            return b
        }
    }

    companion object {
        private const val TAG = "X-Catch"

        /** Bearer used for guest/activate. */
        private const val GUEST_ACTIVATE_BEARER = "Bearer <GUEST_ACTIVATE_BEARER_TOKEN>"

        /** Bearer used for the GraphQL endpoints. */
        private const val WEB_BEARER = "Bearer <WEB_BEARER_TOKEN>"
    }
}
