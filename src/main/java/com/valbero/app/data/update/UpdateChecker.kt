/*
 * Fetches the update manifest (latest.json) and parses it with UpdateManifest's rules.
 */
package com.valbero.app.data.update

import com.valbero.app.ValbeRoApp
import okhttp3.Request

class UpdateChecker {

    sealed class Result {
        data class Ok(val manifest: UpdateManifest) : Result()
        data class Failed(val reason: String) : Result()
    }

    /** GETs [url]; a network error, a non-2xx answer or a manifest UpdateManifest rejects is Failed. */
    fun fetch(url: String, allowLocal: Boolean): Result = try {
        ValbeRoApp.instance.okHttp.newCall(Request.Builder().url(url).build()).execute().use { resp ->
            if (!resp.isSuccessful) return Result.Failed("http ${resp.code}")
            val body = resp.body?.string().orEmpty()
            UpdateManifest.parse(body, allowLocal)?.let { Result.Ok(it) } ?: Result.Failed("invalid manifest")
        }
    } catch (e: Exception) {
        Result.Failed(e.message ?: e.javaClass.simpleName)
    }
}
