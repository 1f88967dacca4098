package com.valbero.app.data

import java.io.File
import java.io.FileOutputStream
import okhttp3.Request

/**
 * Stream [url] to [dest] with periodic pause-checks and throttled progress callbacks.
 *
 * - [onPause] is invoked after every ~1 MB, and once more after the file is closed.
 * - [onProgress] is invoked at most every 400 ms (and on completion) with (done, total).
 *
 * total is -1 when the server does not emit Content-Length.
 */
suspend fun com.valbero.app.data.HlsDownloader.downloadToFile(
    dest: File,
    url: String,
    onPause: suspend () -> Unit,
    onProgress: (done: Long, total: Long) -> Unit,
): File {
    dest.parentFile?.mkdirs()
    val req = Request.Builder()
        .url(url)
        .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:138.0) Gecko/20100101 Firefox/138.0")
        .header("Referer", "https://x.com/")
        .build()
    okHttp.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) throw com.valbero.app.data.XApiClient.ApiException(resp.code, "download failed HTTP ${resp.code}")
        // contentLength() reports -1 when the length is unknown, and a missing body also yields
        // -1, so the progress calls below fire only when total > 0.
        val total = resp.body?.contentLength() ?: -1L
        val src = resp.body?.source() ?: throw com.valbero.app.data.XApiClient.ApiException(-1, "empty body")
        var done = 0L
        FileOutputStream(dest).use { fos ->
            src.use { source ->
                val buf = ByteArray(8192)
                var lastPauseAtBytes = 0L
                var lastProgressAtNs = 0L
                while (true) {
                    val idx = source.read(buf)
                    if (idx < 0) break
                    fos.write(buf, 0, idx)
                    done += idx
                    // Pause checkpoint every ~1 MB.
                    if (done - lastPauseAtBytes >= 1_000_000) {
                        lastPauseAtBytes = done
                        onPause()
                    }
                    val now = System.nanoTime()
                    // Starting lastProgressAtNs at 0 makes the first chunk report at once, since
                    // nanoTime is far past 400 ms. After that, one update every 400 ms (2.5 per
                    // second) at most.
                    if (now - lastProgressAtNs >= 400_000_000L) {
                        lastProgressAtNs = now
                        if (total > 0) onProgress(done, total)
                    }
                }
            }
        }
        // This runs after the stream and file are closed, so a pause or cancel here leaves a
        // complete file on disk.
        onPause()
        if (total > 0) onProgress(done, total)
    }
    return dest
}
