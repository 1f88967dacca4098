/*
 * Two functions stream an HTTP response body into a file with OkHttp, sending a browser User-Agent
 * and a fixed Referer. The extension function always rewrites the file from the start. The
 * resumable function asks for only the missing tail with a Range header and returns the byte count
 * now on disk. Both call onPause after each stretch of at least 1,000,000 new bytes and once more
 * after the streams close. Both throttle onProgress to one call per 400 ms, plus one final call,
 * and report only when a positive total is known.
 */
package com.valbero.app.data

import java.io.File
import java.io.FileOutputStream
import java.io.RandomAccessFile
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Stream [url] to [dest] with periodic pause-checks and throttled progress callbacks.
 *
 * - [onPause] is invoked after every ~1 MB, and once more after the file is closed.
 * - [onProgress] is invoked at most every 400 ms (and on completion) with (done, total).
 *
 * total is -1 when the server does not emit Content-Length.
 */
suspend fun HlsDownloader.downloadToFile(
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
    // The use block closes the response even when a non-2xx status or a missing body throws
    // ApiException.
    okHttp.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful) throw XApiClient.ApiException(resp.code, "download failed HTTP ${resp.code}")
        // An unknown length gives -1, so the total > 0 guards suppress every progress callback for
        // such downloads.
        val total = resp.body?.contentLength() ?: -1L
        val src = resp.body?.source() ?: throw XApiClient.ApiException(-1, "empty body")
        var done = 0L
        // FileOutputStream truncates any existing dest, so earlier partial content is discarded.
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
                    if (now - lastProgressAtNs >= 400_000_000L) {
                        lastProgressAtNs = now
                        if (total > 0) onProgress(done, total)
                    }
                }
            }
        }
        // This runs after both streams are closed, so a pause handler sees the complete file on
        // disk.
        onPause()
        if (total > 0) onProgress(done, total)
    }
    return dest
}

/**
 * 单路下载：以续传模式拉取文件到 [dest]。
 *
 * @param dest 目标文件（部分下载时已存在）
 * @param existingBytes 已下载字节数，用于 Range
 * @param url 下载地址
 * @param okHttp 发起请求所用的客户端
 * @param onPause 每写入约 1MB 及写完后各调用一次
 * @param onProgress 回调 (downloadedBytes, totalBytes)，≤ 0 时 total 未知
 * @return 文件中已写入的总字节数
 */
suspend fun downloadToFileResumable(
    dest: File,
    existingBytes: Long,
    url: String,
    okHttp: OkHttpClient,
    onPause: suspend () -> Unit,
    onProgress: (Long, Long) -> Unit,
): Long {
    dest.parentFile?.mkdirs()

    // A negative existingBytes is treated as zero, which starts a plain download with no Range
    // header.
    val startAt = if (existingBytes > 0) existingBytes else 0L

    val reqBuilder = Request.Builder()
        .url(url)
        .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:138.0) Gecko/20100101 Firefox/138.0")
        .header("Referer", "https://x.com/")

    if (startAt > 0) {
        // The range is open-ended: 5000 existing bytes request "bytes=5000-", meaning everything
        // from offset 5000 to the end.
        reqBuilder.header("Range", "bytes=$startAt-")
    }

    val req = reqBuilder.build()

    okHttp.newCall(req).execute().use { resp ->
        if (!resp.isSuccessful && resp.code != 206) {
            throw XApiClient.ApiException(resp.code, "download failed HTTP ${resp.code}")
        }

        val body = resp.body ?: throw XApiClient.ApiException(-1, "empty body")

        val total: Long
        var written: Long

        // A 200 reply means the server ignored the Range header and sent the whole file. The
        // partial file is deleted, and the count restarts at zero.
        if (resp.code == 200) {
            // 服务器不支持 Range（200）：从头写
            if (dest.exists()) dest.delete()
            total = body.contentLength().takeIf { it > 0 } ?: -1L
            written = 0L

            var lastReportAt = 0L  // 上次进度回调的 System.nanoTime
            var lastPauseBytes = 0L // 距上次 onPause 的增量字节，每 1MB 触发一次
            val buf = ByteArray(8 * 1024)
            FileOutputStream(dest).use { out ->
                body.source().use { source ->
                    var read: Int
                    while (source.read(buf).also { read = it } != -1) {
                        out.write(buf, 0, read)
                        written += read
                        lastPauseBytes += read
                        // The counter is reset rather than carried over, so each checkpoint needs
                        // another full 1,000,000 bytes.
                        if (lastPauseBytes >= 1_000_000L) {
                            lastPauseBytes = 0L
                            onPause()
                        }
                        val now = System.nanoTime()
                        if (now - lastReportAt >= 400_000_000L) {  // ≥400ms
                            lastReportAt = now
                            if (total > 0) onProgress(written, total)
                        }
                    }
                }
            }
        } else {
            // 206 续传：追加写到已有文件
            total = startAt + body.contentLength()
            // Counting starts at startAt, so progress covers the whole file. For example, startAt
            // 5000 with a 20,000-byte 206 body gives a total of 25,000, and one full read reports
            // 13,192.
            written = startAt

            var lastReportAt = 0L
            var lastPauseBytes = 0L
            val buf = ByteArray(8 * 1024)
            // Mode "rw" opens the file without truncating it. The seek makes new bytes overwrite
            // anything after startAt instead of appending past it.
            RandomAccessFile(dest, "rw").use { raf ->
                raf.seek(startAt)  // 跳到已下载部分末尾继续写入
                body.source().use { source ->
                    var read: Int
                    while (source.read(buf).also { read = it } != -1) {
                        raf.write(buf, 0, read)
                        written += read
                        lastPauseBytes += read
                        if (lastPauseBytes >= 1_000_000L) {
                            lastPauseBytes = 0L
                            onPause()
                        }
                        val now = System.nanoTime()
                        if (now - lastReportAt >= 400_000_000L) {
                            lastReportAt = now
                            if (total > 0) onProgress(written, total)
                        }
                    }
                }
            }
        }

        onPause()

        // 最终进度回调（确保 100%）
        if (total > 0) onProgress(written, total)

        // On the 206 path this count includes the bytes that were already on disk.
        return written
    }
}
