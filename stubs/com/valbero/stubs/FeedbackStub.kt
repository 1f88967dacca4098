// Stands in for the feedback server reports.example: POST /get-upload-urls, PUT /upload/<key>,
// POST /submit; keeps what it received for a test to read (Stubs.feedback).
package com.valbero.stubs

import org.json.JSONArray
import org.json.JSONObject
import java.util.Collections
import java.util.UUID

object FeedbackStub : PlatformStub, Resettable {
    override val hosts = setOf("reports.example")

    /** One submitted report: its text, contact (account info), the uploaded screenshots' bytes, and the id answered. */
    data class Received(val text: String, val contact: String, val images: List<ByteArray>, val id: String, val appVersion: String)

    val received: MutableList<Received> = Collections.synchronizedList(mutableListOf())
    private val slots: MutableMap<String, ByteArray?> = Collections.synchronizedMap(HashMap())

    override fun reset() { received.clear(); slots.clear() }

    override fun handle(req: Req): Resp? {
        val p = req.path
        return when {
            p == "/get-upload-urls" && req.method == "POST" -> {
                val count = runCatching { JSONObject(req.bodyText).optInt("count") }.getOrDefault(0)
                if (count !in 1..5) return Resp.json(Stubs.obj("code" to 400, "msg" to "count must be 1..5"))
                val urls = JSONArray()
                repeat(count) {
                    val key = UUID.randomUUID().toString()
                    slots[key] = null
                    urls.put(Stubs.obj("upload_url" to "https://reports.example/upload/$key"))
                }
                Resp.json(Stubs.obj("code" to 0, "urls" to urls))
            }
            p.startsWith("/upload/") && req.method == "PUT" -> {
                val key = p.removePrefix("/upload/")
                if (!slots.containsKey(key)) return Resp.text(403, "unknown upload url")
                slots[key] = req.body
                Resp.json(Stubs.obj("file_url" to "https://reports.example/files/$key"))
            }
            p == "/submit" && req.method == "POST" -> {
                val o = runCatching { JSONObject(req.bodyText) }.getOrNull()
                    ?: return Resp.json(Stubs.obj("code" to 400, "msg" to "bad json"))
                val content = o.optString("content")
                if (content.isBlank()) return Resp.json(Stubs.obj("code" to 400, "msg" to "content required"))
                val shots = o.optJSONArray("screenshots") ?: JSONArray()
                val images = (0 until shots.length()).map { i ->
                    slots[shots.optString(i).substringAfter("/files/")]
                        ?: return Resp.json(Stubs.obj("code" to 400, "msg" to "unknown screenshot"))
                }
                val id = "fb${received.size + 1}"
                received += Received(content, o.optString("account_info"), images, id, o.optString("app_version"))
                Resp.json(Stubs.obj("code" to 0, "id" to id))
            }
            else -> null
        }
    }
}
