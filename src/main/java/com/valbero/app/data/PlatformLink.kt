/*
 * Turns shared free text into a Route. firstUrl takes the first http(s) link, hostOf lowercases
 * its host, and route picks a Platform by exact host, dot-suffix or substring before running that
 * platform's id extractor. Short-link hosts are routed without an id, while most full hosts yield
 * null when no id is found. The extractors are public and work on any URL string. No state is
 * shared, and every regex search keeps only its first match.
 */
package com.valbero.app.data

import com.valbero.app.util.TweetUrl
import java.net.URI
import java.net.URLDecoder

/**
 * Routes a shared link to a supported platform and extracts a post id when one
 * is present in the URL.
 */
object PlatformLink {

    data class Route(
        val platform: Platform,
        /** First URL found in the input, with trailing punctuation stripped. */
        val url: String,
        /** Platform-specific post id, or null when the URL did not expose one. */
        val postId: String? = null,
    )

    /**
     * The character class stops at whitespace or CJK text, but ASCII punctuation such as a final
     * '.' or ')' is still matched and has to be cut by TRAILING in firstUrl.
     */
    private val URL_REGEX = Regex("""https?://[A-Za-z0-9\-._~:/?#\[\]@!$&'()*+,;=%]+""", RegexOption.IGNORE_CASE)
    private val HOST_REGEX = Regex("""^https?://([^/?#]+)""", RegexOption.IGNORE_CASE)
    private val TRAILING = charArrayOf('，', '。', ',', '.', ')', '）', '】', ']', '、')

    fun firstUrl(text: String): String? {
        val cleaned = text.replace('\u00A0', ' ').replace('\u3000', ' ')
        val raw = URL_REGEX.find(cleaned)?.value ?: return null
        return raw.trimEnd(*TRAILING)
    }

    private fun hostOf(url: String): String? =
        (runCatching { URI(url).host }.getOrNull()?.takeIf { it.isNotBlank() }
            ?: HOST_REGEX.find(url)?.groupValues?.get(1)
                ?.substringBefore('/')?.substringBefore(':')?.substringAfter('@')
        )?.lowercase()?.takeIf { it.isNotBlank() }

    fun route(raw: String): Route? {
        val url = firstUrl(raw) ?: return null
        val host = hostOf(url) ?: return null
        // Branches are tested top to bottom and the first match wins, so a host that passes both
        // an earlier test and a later substring test goes to the earlier platform.
        // Exact-or-".suffix" tests keep a host like "notx.com" out of the X branch.
        return when {
            host == "x.com" || host.endsWith(".x.com") ||
                host == "twitter.com" || host.endsWith(".twitter.com") -> {
                // The elvis return exits route itself, so an X link whose status id cannot be
                // parsed gives null rather than a Route.
                Route(Platform.X, url, TweetUrl.parse(url) ?: return null)
            }

            host.contains("douyin") || host.contains("iesdouyin") -> {
                val id = douyinId(url)
                // A v.* short link carries no id until redirected, but is
                // still routable.
                if (id == null && !host.startsWith("v.")) return null
                Route(Platform.DOUYIN, url, id)
            }

            host.contains("kuaishou") || host.contains("gifshow") ||
                host.contains("chenzhongtech") -> Route(Platform.KUAISHOU, url)

            host == "tiktok.com" || host.endsWith(".tiktok.com") ->
                Route(Platform.TIKTOK, url, tiktokId(url))

            host == "weibo.com" || host.endsWith(".weibo.com") ||
                host == "weibo.cn" || host.endsWith(".weibo.cn") ||
                isWeiboShort(host) -> {
                val ref = weiboRef(url)
                // A ref found only through fid still counts as found, so the Route carries postId
                // null and the fid is dropped.
                if (ref == null && !isWeiboShort(host)) return null
                Route(Platform.WEIBO, url, ref?.id)
            }

            host == "bilibili.com" || host.endsWith(".bilibili.com") ||
                isBilibiliShort(host) -> {
                val id = bilibiliRef(url)
                if (id == null && !isBilibiliShort(host)) return null
                Route(Platform.BILIBILI, url, id)
            }

            isXiaohongshuHost(host) || isXiaohongshuShort(host) -> {
                val id = xiaohongshuId(url)
                if (id == null && !isXiaohongshuShort(host)) return null
                Route(Platform.XIAOHONGSHU, url, id)
            }

            host == "toutiao.com" || host.endsWith(".toutiao.com") -> {
                val id = toutiaoId(url)
                // isToutiaoShort matches any host starting with "m.toutiao.com", so those pages
                // route even without an id.
                if (id == null && !isToutiaoShort(host)) return null
                Route(Platform.TOUTIAO, url, id)
            }

            host == "ixigua.com" || host.endsWith(".ixigua.com") -> {
                val id = xiguaId(url)
                if (id == null && !host.startsWith("v.")) return null
                Route(Platform.XIGUA, url, id)
            }

            host == "acfun.cn" || host.endsWith(".acfun.cn") ->
                Route(Platform.ACFUN, url, acfunId(url) ?: return null)

            host == "pinterest.com" || host.endsWith(".pinterest.com") ||
                host == "pin.it" -> {
                // pin.it links return here with no id, before pinterestId can reject them.
                if (host == "pin.it") return Route(Platform.PINTEREST, url)
                Route(Platform.PINTEREST, url, pinterestId(url) ?: return null)
            }

            host == "bsky.app" || host.endsWith(".bsky.app") ->
                Route(Platform.BLUESKY, url, blueskyRkey(url) ?: return null)

            // Only this exact host matches, and its id comes from the vid query parameter.
            host == "haokan.baidu.com" ->
                Route(Platform.HAIKAN, url, haokanVid(url) ?: return null)

            else -> null
        }
    }

    // Short-link hosts carry no id until redirected.
    private fun isWeiboShort(host: String) = host == "t.cn" || host.endsWith(".t.cn")

    private fun isBilibiliShort(host: String) =
        host == "b23.tv" || host.endsWith(".b23.tv") ||
            host == "bili2233.cn" || host.endsWith(".bili2233.cn")

    private fun isXiaohongshuShort(host: String) =
        host == "xhslink.cn" || host.endsWith(".xhslink.cn") ||
            host == "xhslink.com" || host.endsWith(".xhslink.com")

    private fun isXiaohongshuHost(host: String) =
        host == "xiaohongshu.com" || host.endsWith(".xiaohongshu.com") ||
            host == "rednote.com" || host.endsWith(".rednote.com")

    private fun isToutiaoShort(host: String) =
        host == "t.toutiao.com" || host.startsWith("m.toutiao.com")

    /**
     * Each successful weiboRef match fills exactly one field: id for a post code, or fid for a
     * decoded tv/fid value.
     */
    data class WeiboRef(val id: String?, val fid: String?)

    /** Pull out a BV id, or an av id prefixed with "av", from any bilibili URL. */
    fun bilibiliRef(url: String): String? {
        // BV is tried before av. Exactly ten characters after "BV" are kept, so
        // "/video/BV1xx411c7mD" gives "BV1xx411c7mD", and "/video/av170001" gives "av170001".
        Regex("""(?i)/video/(BV[0-9A-Za-z]{10})""").find(url)?.let {
            return it.groupValues[1]
        }
        Regex("""(?i)/video/av(\d+)""").find(url)?.let {
            return "av${it.groupValues[1]}"
        }
        return null
    }

    /**
     * Patterns are tried in order and the first hit wins. For example, "weibo.com/123/AbC9" gives
     * id "AbC9" with fid null.
     */
    fun weiboRef(url: String): WeiboRef? {
        Regex("""weibo\.com/(\d+)/([A-Za-z0-9]+)""", RegexOption.IGNORE_CASE).find(url)?.let {
            return WeiboRef(id = it.groupValues[2], fid = null)
        }
        Regex("""weibo\.com/tv/show/([^/?#]+)""", RegexOption.IGNORE_CASE).find(url)?.let {
            return WeiboRef(id = null, fid = decode(it.groupValues[1]))
        }
        Regex("""[?&]fid=([^&]+)""", RegexOption.IGNORE_CASE).find(url)?.let {
            return WeiboRef(id = null, fid = decode(it.groupValues[1]))
        }
        Regex("""m\.weibo\.cn/(?:detail|status|statuses)/([A-Za-z0-9]+)""", RegexOption.IGNORE_CASE)
            .find(url)?.let { return WeiboRef(id = it.groupValues[1], fid = null) }
        Regex("""weibo\.com/ajax/statuses/show[^#]*[?&]id=([A-Za-z0-9]+)""", RegexOption.IGNORE_CASE)
            .find(url)?.let { return WeiboRef(id = it.groupValues[1], fid = null) }
        return null
    }

    /**
     * If decoding throws, for example on a malformed '%' escape, the raw value is returned
     * instead. URLDecoder also turns '+' into a space.
     */
    private fun decode(value: String): String =
        runCatching { URLDecoder.decode(value, "UTF-8") }.getOrDefault(value)

    fun tiktokId(url: String): String? {
        // The path form is tried before the query form, and both need at least six digits.
        Regex("""/(?:video|photo)/(\d{6,})""").find(url)?.let { return it.groupValues[1] }
        Regex("""[?&](?:item_id|aweme_id)=(\d{6,})""").find(url)?.let { return it.groupValues[1] }
        return null
    }

    /** The note id behind a xiaohongshu URL. */
    fun xiaohongshuId(url: String): String? =
        Regex("""/(?:explore|discovery/item)/([0-9a-fA-F]{24})""").find(url)
            ?.groupValues?.get(1)?.lowercase()

    fun douyinId(url: String): String? {
        // The path form wins over the query form. For item_ids=111,222 only the digits before the
        // comma, "111", are taken, provided there are at least six.
        Regex("""/(?:share/)?(?:video|note)/(\d{6,})""").find(url)?.let {
            return it.groupValues[1]
        }
        Regex("""[?&](?:modal_id|aweme_id|item_ids)=(\d{6,})""").find(url)?.let {
            return it.groupValues[1]
        }
        return null
    }

    fun toutiaoId(url: String): String? {
        // Ids need 15 or more digits, so shorter numbers in these paths are ignored.
        Regex("""/(?:video|group|article|i)/(\d{15,})""").find(url)?.let {
            return it.groupValues[1]
        }
        Regex("""[?&](?:item_id|group_id|video_id)=(\d{15,})""").find(url)?.let {
            return it.groupValues[1]
        }
        return null
    }

    /**
     * The optional "video/" and "i" prefix are skipped, and the digits must end at '/', '?', '#'
     * or the end. For example, "/i7012345678901234567/" gives "7012345678901234567".
     */
    fun xiguaId(url: String): String? =
        Regex("""/(?:video/)?i?(\d{15,})(?:[/?#]|$)""").find(url)?.groupValues?.get(1)

    fun acfunId(url: String): String? {
        // The returned id has no "ac" prefix, so "/v/ac12345" gives "12345".
        Regex("""(?i)/v/ac(\d+)""").find(url)?.let { return it.groupValues[1] }
        Regex("""[?&]ac=(\d+)""").find(url)?.let { return it.groupValues[1] }
        return null
    }

    fun pinterestId(url: String): String? =
        Regex("""/pin/(\d+)""").find(url)?.groupValues?.get(1)

    /**
     * The rkey is the path segment after "/post/" in a "/profile/<actor>/post/<rkey>" URL.
     */
    fun blueskyRkey(url: String): String? =
        Regex("""/profile/[^/]+/post/([A-Za-z0-9]+)""").find(url)?.groupValues?.get(1)

    fun haokanVid(url: String): String? =
        Regex("""[?&]vid=(\d+)""").find(url)?.groupValues?.get(1)

    /**
     * Returns whatever segment follows "/profile/", up to '/', '?' or '#', with no check on its
     * form.
     */
    fun blueskyHandle(url: String): String? =
        Regex("""/profile/([^/?#]+)""").find(url)?.groupValues?.get(1)
}
