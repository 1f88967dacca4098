/*
 * Sends user feedback to a remote HTTP service in three steps: ask for up to five upload URLs, PUT
 * each screenshot's bytes to one of them to get back a file URL, then POST the report with those
 * file URLs. The two POST calls share postJson, which rejects non-2xx statuses, and ensureOk,
 * which rejects any business code other than 0. Every call uses a blocking execute, so it holds
 * the calling thread until the response arrives.
 */
package com.valbero.app.data

import com.valbero.app.ValbeRoApp
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject

/**
 * 与意见反馈 API 交互：
 *
 * - POST /get-upload-urls    body {count:1..5} → {code:0, urls:[{upload_url}]}
 * - PUT  {upload_url}         直传截图 → JSON {file_url}
 * - POST /submit              提交反馈 → {code:0, id}
 *
 * 业务码：code == 0 视为成功，否则取 `msg` 作为错误信息。
 */
class FeedbackApi(
    private val okHttp: OkHttpClient = ValbeRoApp.instance.okHttp
) {
    companion object {
        const val API_BASE = "https://reports.example"
        const val MAX_SCREENSHOTS = 5
    }

    class FeedbackException(message: String) : Exception(message)

    /** POST /get-upload-urls，返回 count 个上传地址。 */
    fun getUploadUrls(count: Int): List<String> {
        /**
         * Out-of-range counts such as 0 or 6 raise IllegalArgumentException here, not
         * FeedbackException.
         */
        require(count in 1..MAX_SCREENSHOTS) { "count must be 1..5" }
        val body = JSONObject().put("count", count).toString()
        val resp = postJson("/get-upload-urls", body)
        ensureOk(resp)
        /**
         * A response without a urls array yields an empty list rather than an error.
         */
        val urls = resp.optJSONArray("urls") ?: return emptyList()
        /**
         * Entries that are not objects or lack a non-blank upload_url are dropped, so the list can
         * be shorter than count.
         */
        return (0 until urls.length()).mapNotNull {
            urls.optJSONObject(it)?.optString("upload_url")?.takeIf { u -> u.isNotBlank() }
        }
    }

    /** PUT 截图到 uploadUrl，返回 file_url；失败抛 [FeedbackException]。 */
    fun uploadScreenshot(uploadUrl: String, bytes: ByteArray, contentType: String): String {
        val mediaType = contentType.toMediaType()
        val body = bytes.toRequestBody(mediaType)
        val req = Request.Builder().url(uploadUrl).put(body).build()
        okHttp.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.code !in 200..299) {
                throw FeedbackException("截图上传失败 (HTTP ${resp.code})")
            }
            // 响应为 JSON，取其中的 file_url；解析失败按未返回处理
            val fileUrl = runCatching { JSONObject(text).optString("file_url") }.getOrNull()
            // fileUrl is null when the body is not JSON and blank when the key is missing, and
            // both cases throw.
            if (fileUrl.isNullOrBlank()) {
                throw FeedbackException("上传未返回文件地址")
            }
            return fileUrl
        }
    }

    /** POST /submit，返回业务响应中的反馈 id（无则空串）。 */
    fun submit(
        appName: String,
        appVersion: String,
        osInfo: String,
        accountInfo: String,
        content: String,
        screenshots: List<String>
    ): String {
        val body = JSONObject()
            .put("app_name", appName)
            .put("app_version", appVersion)
            .put("os_info", osInfo)
            .put("account_info", accountInfo)
            .put("content", content)
            .put("screenshots", JSONArray(screenshots))
            .toString()
        val resp = postJson("/submit", body)
        ensureOk(resp)
        // A successful response without an id returns an empty string.
        return resp.optString("id", "")
    }

    private fun postJson(path: String, json: String): JSONObject {
        val req = Request.Builder()
            .url("$API_BASE$path")
            .post(json.toRequestBody("application/json; charset=utf-8".toMediaType()))
            .build()
        okHttp.newCall(req).execute().use { resp ->
            val text = resp.body?.string().orEmpty()
            if (resp.code !in 200..299) throw FeedbackException("请求失败 (HTTP ${resp.code})")
            // A 2xx body that is not a JSON object throws JSONException, which is not wrapped in
            // FeedbackException.
            return JSONObject(text)
        }
    }

    private fun ensureOk(resp: JSONObject) {
        // A missing code defaults to -1, so a response without one counts as a failure.
        val code = resp.optInt("code", -1)
        if (code != 0) {
            val msg = resp.optString("msg", "提交失败")
            throw FeedbackException(msg)
        }
    }
}
