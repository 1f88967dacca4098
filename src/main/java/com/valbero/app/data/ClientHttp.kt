/*
 * Plain HTTP and parsing steps shared by the page and API clients of Weibo, Bilibili, Toutiao/Xigua,
 * AcFun, Pinterest and Haokan: a GET that reports failures as ApiException, JSON read from a body or
 * from a page's embedded state, and the createdAt format TweetInfo reads.
 */
package com.valbero.app.data

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import okhttp3.OkHttpClient
import okhttp3.Request
import org.json.JSONObject
import org.json.JSONTokener

internal object ClientHttp {
    const val UA = "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/123.0.0.0 Mobile Safari/537.36"

    /** Blocking GET; returns the URL reached after redirects and the body. A non-2xx answer throws its code. */
    fun get(client: OkHttpClient, url: String, tag: String, headers: Map<String, String> = emptyMap()): Pair<String, String> {
        val req = Request.Builder().url(url).header("User-Agent", UA)
            .apply { headers.forEach { (k, v) -> header(k, v) } }.get().build()
        client.newCall(req).execute().use { resp ->
            val body = resp.body?.string().orEmpty()
            if (!resp.isSuccessful) throw XApiClient.ApiException(resp.code, "$tag HTTP ${resp.code}")
            return resp.request.url.toString() to body
        }
    }

    /** The body as a JSON object; anything else is reported as 502. */
    fun json(body: String, tag: String): JSONObject =
        runCatching { JSONObject(body) }.getOrNull() ?: throw XApiClient.ApiException(502, "$tag bad json")

    /** The first JSON object after [marker] in a page (text after the object is ignored), or null. */
    fun jsonAfter(html: String, marker: String): JSONObject? {
        val at = html.indexOf(marker).takeIf { it >= 0 } ?: return null
        val brace = html.indexOf('{', at).takeIf { it >= 0 } ?: return null
        return runCatching { JSONTokener(html.substring(brace)).nextValue() as? JSONObject }.getOrNull()
    }

    /** Epoch milliseconds in TweetInfo's "EEE MMM dd HH:mm:ss Z yyyy" form; null when not positive. */
    fun createdAt(epochMs: Long): String? =
        if (epochMs <= 0) null else SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(Date(epochMs))
}
