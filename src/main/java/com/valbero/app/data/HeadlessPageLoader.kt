/*
 * Loads a URL in an off-screen WebView on the main thread and keeps running an extraction script
 * until a caller-supplied predicate accepts its output, then returns that text. Polling starts
 * after each page-finished event and repeats every POLL_INTERVAL_MS; each result passes through
 * unquote before the predicate sees it. A shared finished flag, touched only on the main looper,
 * lets just one of success, failure or cancellation resume the continuation. A hard timeout makes
 * one last evaluation before failing with a 504 ApiException.
 */
package com.valbero.app.data

import android.os.Handler
import android.os.Looper
import android.webkit.WebView
import android.webkit.WebViewClient
import com.valbero.app.ValbeRoApp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import org.json.JSONObject
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/**
 * WebView that POLLS for a usable payload once the page finishes loading.
 *
 * Runs entirely on the main thread, retrieves the result by calling
 * evaluateJavascript on the WebView directly, and destroys the WebView once done.
 */
object HeadlessPageLoader {

    /**
     * Used both as the settle delay after a page finishes and as the gap between polls.
     */
    private const val POLL_INTERVAL_MS = 700L

    /**
     * Extraction script — prefers a full RENDER_DATA payload when the page exposes it,
     * otherwise falls back to the page HTML if it mentions main_url.
     */
    private const val SCRIPT = """
        (function(){
          try{
            var e = document.getElementById('RENDER_DATA');
            if (e && e.textContent && e.textContent.length > 200) return 'RD:' + e.textContent;
            var h = document.documentElement ? document.documentElement.outerHTML : '';
            if (h && h.indexOf('main_url') > 0) return 'HTML:' + h;
            return '';
          }catch(err){ return ''; }
        })()
    """

    /**
     * ready receives the decoded script output, which begins with 'RD:' or 'HTML:'; the function
     * returns the first accepted value, or throws ApiException(504) on timeout or load failure.
     */
    suspend fun loadHtml(
        url: String,
        userAgent: String,
        timeoutMs: Long = 25_000,
        ready: (String) -> Boolean
    ): String {
        return kotlinx.coroutines.withContext(Dispatchers.Main) {
            suspendCancellableCoroutine { cont ->
                val handler = Handler(Looper.getMainLooper())
                var finished = false
                val webView = WebView(ValbeRoApp.instance)

                fun cleanup() {
                    // Passing null drops every pending poll and the timeout, so nothing runs
                    // against the destroyed WebView.
                    handler.removeCallbacksAndMessages(null)
                    runCatching {
                        webView.stopLoading()
                        webView.loadUrl("about:blank")
                        webView.destroy()
                    }
                }

                fun fail(message: String) {
                    // Late callbacks, such as a poll that is already in flight, land here after
                    // completion and are ignored.
                    if (finished) return
                    finished = true
                    cleanup()
                    cont.resumeWithException(XApiClient.ApiException(504, message))
                }

                fun succeed(value: String) {
                    if (finished) return
                    finished = true
                    cleanup()
                    cont.resume(value)
                }

                webView.settings.apply {
                    javaScriptEnabled = true
                    domStorageEnabled = true
                    databaseEnabled = true
                    mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
                    userAgentString = userAgent
                }

                fun poll() {
                    if (finished) return
                    webView.evaluateJavascript(SCRIPT) { rawValue ->
                        if (finished) return@evaluateJavascript
                        val html = unquote(rawValue)
                        if (html.isNotEmpty() && ready(html)) {
                            succeed(html)
                        } else {
                            // There is no retry cap here, so only the timeout or a cancellation
                            // ends an unready loop.
                            handler.postDelayed({ poll() }, POLL_INTERVAL_MS)
                        }
                    }
                }

                webView.webViewClient = object : WebViewClient() {
                    // This can fire more than once, and each call starts another polling chain;
                    // the finished checks keep the extra chains harmless.
                    override fun onPageFinished(view: WebView, finishedUrl: String) {
                        // give JS a tick to populate RENDER_DATA, then start polling
                        handler.postDelayed({ poll() }, POLL_INTERVAL_MS)
                    }
                }

                cont.invokeOnCancellation {
                    // Cancellation handlers can run on any thread, so the flag and teardown are
                    // posted to the main looper.
                    handler.post {
                        finished = true
                        cleanup()
                    }
                }

                // hard timeout
                handler.postDelayed({
                    if (!finished) {
                        // A final check means a payload that became ready after the last poll
                        // still succeeds instead of timing out.
                        webView.evaluateJavascript(SCRIPT) { rawValue ->
                            val html = unquote(rawValue)
                            if (html.isNotEmpty() && ready(html)) succeed(html) else fail("page timeout")
                        }
                    }
                }, timeoutMs)

                runCatching { webView.loadUrl(url) }
                    .onFailure { fail("webview load failed: ${it.message}") }
            }
        }
    }

    /** Decodes the JSON-encoded string returned by evaluateJavascript; "" when absent or invalid. */
    fun unquote(value: String?): String {
        if (value.isNullOrBlank() || value == "null") return ""
        // The raw value is a JSON string literal, so wrapping it as a field lets optString decode
        // its escapes: "\"RD:x\"" becomes RD:x, and malformed input yields "".
        return runCatching { JSONObject("{\"v\":$value}").optString("v") }.getOrDefault("")
    }
}
