/*
 * Downloads a URL into a file with resume support. When bytes already exist it sends a Range
 * request, and the status code decides whether the file is rewritten or appended to. Both branches
 * run the same loop: 8 KiB chunks go straight to disk, the pause hook runs after each megabyte,
 * progress is throttled, and one final pause and progress call follow the loop.
 */
package com.valbero.app.data

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import okhttp3.Request

/**
 * Stream `url` into `dest` resuming from `existingBytes` if non-zero.
 * Returns the byte count the file holds on completion. Avoids heap pressure
 * — the request body's BufferedSource pipes directly to the file.
 *
 *  - [onPause] is a cooperative pause hook called every ~1 MB and once more
 *    after the body has been written.
 *  - [onProgress] is called every ~400 ms and at the end with
 *    `(bytesSoFar, totalBytes)`; skipped when the total is unknown.
 */
internal suspend fun HlsDownloader.downloadToFileResumable(
    dest: File,
    existingBytes: Long,
    url: String,
    onPause: suspend () -> Unit,
    onProgress: (Long, Long) -> Unit,
): Long {
    // Creates missing parent directories so either stream can open the file; the mkdirs result is
    // ignored.
    dest.parentFile?.mkdirs()
    // A zero or negative existingBytes means no Range header is sent, so a fresh download starts.
    val startOffset = if (existingBytes > 0) existingBytes else 0L
    val req = Request.Builder()
        .url(url)
        .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:138.0) Gecko/20100101 Firefox/138.0")
        .header("Referer", "https://x.com/")
        .apply { if (startOffset > 0) header("Range", "bytes=$startOffset-") }
        .build()
    // use closes the response on every path, including the thrown ApiExceptions.
    okHttp.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful && resp.code != 206) {
            // The exception carries the HTTP status; a missing body below uses -1 instead.
            throw XApiClient.ApiException(resp.code, "download failed HTTP ${resp.code}")
        }
        val body = resp.body ?: throw XApiClient.ApiException(-1, "empty body")
        val src = body.source()
        // Only 200 restarts the file; every other accepted status takes the append branch.
        return if (resp.code == 200) {
            // Full response: start the file over.
            if (dest.exists()) dest.delete()
            // contentLength is -1 when unknown, which turns off every onProgress call in this
            // branch.
            val total = body.contentLength()
            var bytesSoFar = 0L
            var bytesSinceLastYield = 0L
            var lastTickNs = 0L
            FileOutputStream(dest).use { out ->
                src.use { source ->
                    val buf = ByteArray(8 * 1024)
                    var read: Int
                    while (true) {
                        read = source.read(buf)
                        if (read < 0) break
                        out.write(buf, 0, read)
                        bytesSoFar += read.toLong()
                        bytesSinceLastYield += read.toLong()
                        // The counter resets here, so onPause runs about once per 1,000,000 bytes;
                        // with full 8,192-byte reads that is every 123rd read.
                        if (bytesSinceLastYield >= 1_000_000L) {
                            bytesSinceLastYield = 0L
                            onPause()
                        }
                        val now = System.nanoTime()
                        if (now - lastTickNs >= 400_000_000L) {
                            lastTickNs = now
                            if (total > 0) onProgress(bytesSoFar, total)
                        }
                    }
                }
            }
            // Runs after the loop so a stream that ends between ticks still gets a last pause
            // check and a final progress report.
            onPause()
            if (total > 0) onProgress(bytesSoFar, total)
            // Because the file was started over, this count equals the file length.
            bytesSoFar
        } else {
            // Partial response: append after the bytes already on disk.
            val total = body.contentLength().let { if (it >= 0) startOffset + it else -1L }
            var bytesSoFar = startOffset
            var bytesSinceLastYield = 0L
            var lastTickNs = 0L
            // Mode "rw" keeps the existing bytes, and the seek puts new data right after them.
            RandomAccessFile(dest, "rw").use { raf ->
                raf.seek(startOffset)
                src.use { source ->
                    val buf = ByteArray(8 * 1024)
                    var read: Int
                    while (true) {
                        read = source.read(buf)
                        if (read < 0) break
                        raf.write(buf, 0, read)
                        bytesSoFar += read.toLong()
                        bytesSinceLastYield += read.toLong()
                        if (bytesSinceLastYield >= 1_000_000L) {
                            bytesSinceLastYield = 0L
                            onPause()
                        }
                        val now = System.nanoTime()
                        if (now - lastTickNs >= 400_000_000L) {
                            lastTickNs = now
                            if (total > 0) onProgress(bytesSoFar, total)
                        }
                    }
                }
            }
            onPause()
            if (total > 0) onProgress(bytesSoFar, total)
            // Returns startOffset plus the bytes appended in this call.
            bytesSoFar
        }
    }
}
