// Stands in for every outside server the app reaches: one in-process server on a loopback address,
// HTTPS on 443 and HTTP on 80 (the JVM's jdk.net.hosts.file, made from stubs/hosts, points each host
// name there). Holds the posts, update and feedback state
// that a test or the start fills; each PlatformStub answers its hosts from that store.
package com.valbero.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.valbero.app.data.Platform
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.KeyStore
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicReference
import java.util.function.Consumer
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

data class StubPost(
    val platform: Platform,
    val id: String,
    val authorName: String = "Author",
    val handle: String = "author",
    val avatar: File? = null,
    val text: String = "",
    val time: Long = 1_700_000_000_000L,
    val videos: List<File> = emptyList(),
    val images: List<File> = emptyList(),
    val hls: Boolean = false,
    val requiresLogin: Boolean = false,
)

/** One request as the stubs see it; header names are lower case. */
class Req(
    val method: String, val scheme: String, val host: String, val path: String, val rawQuery: String?,
    val headers: Map<String, List<String>>, val body: ByteArray,
) {
    val query: Map<String, String> = form(rawQuery)
    fun header(name: String): String? = headers[name.lowercase()]?.firstOrNull()
    fun cookie(name: String): String? = header("cookie")?.split(';')?.map { it.trim() }
        ?.firstOrNull { it.substringBefore('=') == name }?.substringAfter('=')
    val bodyText: String get() = String(body, Charsets.UTF_8)

    companion object {
        fun form(s: String?): Map<String, String> = s.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { URLDecoder.decode(it.substringBefore('='), "UTF-8") to URLDecoder.decode(it.substringAfter('=', ""), "UTF-8") }
    }
}

class Resp(
    val status: Int, val type: String? = null, val body: ByteArray = ByteArray(0),
    val headers: List<Pair<String, String>> = emptyList(),
) {
    companion object {
        fun json(o: Any, status: Int = 200) = Resp(status, "application/json; charset=utf-8", o.toString().toByteArray())
        fun html(s: String, status: Int = 200, headers: List<Pair<String, String>> = emptyList()) =
            Resp(status, "text/html; charset=utf-8", s.toByteArray(), headers)
        fun text(status: Int, s: String) = Resp(status, "text/plain; charset=utf-8", s.toByteArray())
        fun redirect(location: String, status: Int = 302) = Resp(status, headers = listOf("Location" to location))
    }
}

/** The endpoints of one outside service; [handle] gives null for a path it does not know. */
interface PlatformStub {
    val hosts: Set<String>
    fun handle(req: Req): Resp?
}

object Stubs {
    private const val KEY = "valbero.stubs.handler"
    private val posts = ConcurrentHashMap<String, StubPost>()

    /** auth_token values of X sessions the X stand-in counts as logged in. */
    val xSessions: MutableSet<String> = ConcurrentHashMap.newKeySet()

    /** Every stand-in, tried by Host header; media under /media/ are served on any host. */
    val stubs: List<PlatformStub> = listOf(
        XStub, BlueskyStub, DouyinStub, KuaishouStub, TiktokStub, XiaohongshuStub, UpdateStub, FeedbackStub,
        WeiboStub, BilibiliStub, ByteVideoStub, AcfunStub, PinterestStub, HaokanStub,
    )

    val feedback: List<FeedbackStub.Received> get() = FeedbackStub.received

    fun addPost(post: StubPost) { posts["${post.platform}/${post.id}"] = post }
    fun post(platform: Platform, id: String): StubPost? = posts["$platform/$id"]
    fun posts(platform: Platform): List<StubPost> = posts.values.filter { it.platform == platform }

    fun setUpdate(apk: File, versionCode: Int, versionName: String) = UpdateStub.set(apk, versionCode, versionName)

    fun reset() {
        posts.clear(); xSessions.clear()
        stubs.forEach { (it as? Resettable)?.reset() }
    }

    /**
     * Starts the servers once per JVM and makes them serve this class loader's store. The running
     * server reaches the handler through a System property holding JDK types only, so a test in
     * another Robolectric sandbox swaps in its own store.
     */
    fun start() = synchronized(System.getProperties()) {
        @Suppress("UNCHECKED_CAST")
        var ref = System.getProperties()[KEY] as AtomicReference<Consumer<Any>>?
        if (ref == null) {
            ref = AtomicReference<Consumer<Any>>()
            val pool = Executors.newCachedThreadPool { r -> Thread(r, "stub-server").apply { isDaemon = true } }
            val ip = File(System.getProperty("jdk.net.hosts.file", "stubs/hosts")).readLines()
                .firstOrNull { it.isNotBlank() && !it.startsWith("#") }?.substringBefore(' ') ?: "127.0.0.1"
            val https = HttpsServer.create(InetSocketAddress(ip, 443), 0)
            https.httpsConfigurator = HttpsConfigurator(sslContext())
            val http = HttpServer.create(InetSocketAddress(ip, 80), 0)
            for (s in listOf(https, http)) {
                s.executor = pool
                val r = ref
                s.createContext("/") { ex -> r.get().accept(ex) }
                s.start()
            }
            System.getProperties()[KEY] = ref
        }
        ref.set(Consumer { serve(it as HttpExchange) })
    }

    private fun sslContext(): SSLContext {
        val path = System.getProperty("valbero.stubs.keystore", "target/stub.p12")
        val pass = "changeit".toCharArray()
        val ks = KeyStore.getInstance("PKCS12").apply { FileInputStream(path).use { load(it, pass) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        return SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
    }

    private fun serve(ex: HttpExchange) {
        try {
            val uri = ex.requestURI
            val req = Req(
                ex.requestMethod, if (ex is com.sun.net.httpserver.HttpsExchange) "https" else "http",
                (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase(),
                uri.rawPath ?: "/", uri.rawQuery,
                ex.requestHeaders.entries.associate { it.key.lowercase() to it.value }, ex.requestBody.readBytes(),
            )
            val resp = (if (req.path.startsWith("/media/")) StubMedia.serve(req) else null)
                ?: stubs.firstOrNull { req.host in it.hosts }?.handle(req)
                ?: Resp.text(404, "no such page")
            resp.headers.forEach { (k, v) -> ex.responseHeaders.add(k, v) }
            resp.type?.let { ex.responseHeaders.set("Content-Type", it) }
            val head = req.method == "HEAD" || resp.status == 204 || resp.status == 304
            ex.sendResponseHeaders(resp.status, if (head) -1 else if (resp.body.isEmpty()) -1 else resp.body.size.toLong())
            if (!head) ex.responseBody.write(resp.body)
        } catch (t: Throwable) {
            t.printStackTrace()
            runCatching { ex.sendResponseHeaders(500, -1) }
        } finally {
            ex.close()
        }
    }

    /** A short-link code for a post id, as share links carry (not the id itself). */
    fun shortCode(id: String): String = Integer.toString(id.hashCode() and 0x7fffffff, 36)

    /** The post whose [shortCode] is [code]. */
    fun byShortCode(platform: Platform, code: String): StubPost? = posts(platform).firstOrNull { shortCode(it.id) == code }

    fun twitterDate(ms: Long): String = SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

    fun isoDate(ms: Long): String = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
        .apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(ms))

    fun obj(vararg pairs: Pair<String, Any?>): JSONObject = JSONObject().apply { pairs.forEach { (k, v) -> put(k, v ?: JSONObject.NULL) } }
}

/** A stand-in with state of its own beside the posts, cleared by Stubs.reset(). */
interface Resettable { fun reset() }
