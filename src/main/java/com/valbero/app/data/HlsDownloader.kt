/*
 * Downloads HTTP media with OkHttp, either as single files or as lists of HLS segments, and can
 * join segment files into one output. Every suspending transfer runs on one shared IO dispatcher.
 * downloadSegments starts one coroutine per segment URL, and each of them calls downloadToFile.
 * The fMP4 and resumable variants hand their work to task functions and pass this instance along
 * to them.
 */
package com.valbero.app.data

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

class HlsDownloader(
    internal val okHttp: OkHttpClient
) {
    /**
     * Limits this instance's suspending transfers to six at once, because each one blocks a thread
     * while it reads, so a long segment list never runs more than six requests at a time.
     */
    internal val io: CoroutineDispatcher = Dispatchers.IO.limitedParallelism(6)

    /**
     * Thrown by downloadSegments when isCancelled returns true before a segment starts.
     */
    class CancelledException : Exception("cancelled")

    /** Downloads url into dest without progress reporting or pausing. */
    suspend fun downloadToFile(url: String, dest: File): File =
        downloadToFile(url, dest, { _, _ -> }, {}, )

    suspend fun downloadToFile(
        url: String,
        dest: File,
        onProgress: (Long, Long) -> Unit,
        onPause: suspend () -> Unit = {}
    ): File = withContext(io) {
        val req = Request.Builder()
            .url(url)
            .header("Referer", "https://x.com/")
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:138.0) Gecko/20100101 Firefox/138.0")
            .build()
        okHttp.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) {
                throw XApiClient.ApiException(resp.code, "download failed HTTP ${resp.code}")
            }
            // A missing body is reported with code -1 so that it can be told apart from an HTTP
            // status failure.
            val body = resp.body ?: throw XApiClient.ApiException(-1, "empty body")
            // This is -1 when the server sends no length, and that value is passed on unchanged as
            // total to onProgress.
            val total = body.contentLength()
            var written = 0L
            var lastEmit = 0L
            dest.outputStream().use { out ->
                body.byteStream().use { input ->
                    val buf = ByteArray(64 * 1024)
                    while (true) {
                        // Runs before every read so that a pause can suspend here between chunks
                        // while the response stays open.
                        onPause()
                        val n = input.read(buf)
                        if (n < 0) break
                        out.write(buf, 0, n)
                        written += n
                        val now = System.currentTimeMillis()
                        // Progress is throttled to one call per 220 ms. Because lastEmit starts at
                        // 0, the first chunk always reports.
                        if (now - lastEmit >= 220) {
                            lastEmit = now
                            onProgress(written, total)
                        }
                    }
                }
            }
            // A final call reports the full byte count even when the last chunks fell inside the
            // throttle window.
            onProgress(written, total)
        }
        dest
    }

    /** Blocking single-file download; must run off the main thread. */
    @Throws(XApiClient.ApiException::class, IOException::class)
    fun downloadToFileBlocking(url: String, dest: File) {
        val req = Request.Builder()
            .url(url)
            .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:138.0) Gecko/20100101 Firefox/138.0")
            .header("Referer", "https://x.com/")
            .build()
        okHttp.newCall(req).execute().use { resp ->
            if (!resp.isSuccessful) throw XApiClient.ApiException(resp.code, "download failed HTTP ${resp.code}")
            val body = resp.body ?: throw XApiClient.ApiException(-1, "empty body")
            dest.outputStream().use { out -> body.source().use { src ->
                val buf = ByteArray(8192)
                while (true) { val n = src.read(buf); if (n < 0) break; out.write(buf, 0, n) }
            } }
        }
    }

    /**
     * Concatenates the existing, non-empty files into outFile, in order.
     */
    suspend fun concatSegments(files: List<File>, outFile: File): File = withContext(io) {
        // Missing or empty inputs are skipped silently. An existing outFile is truncated, not
        // appended to.
        outFile.parentFile?.mkdirs()
        FileOutputStream(outFile).use { o ->
            files.forEach { if (it.exists() && it.length() > 0) it.inputStream().use { i -> i.copyTo(o) } }
        }
        outFile
    }

    suspend fun downloadFmp4Segments(
        initUrl: String?,
        segments: List<String>,
        destDir: File,
        skipSet: Set<Int> = emptySet(),
        onProgress: (Int, Int, Long) -> Unit,
        isCancelled: () -> Boolean,
        onPause: suspend () -> Unit = {}
    ): Fmp4Parts = withContext(io) {
        downloadFmp4Segments(destDir, segments, initUrl, onProgress, skipSet, isCancelled, onPause)
    }

    suspend fun downloadSegments(
        segments: List<String>,
        destDir: File,
        onProgress: (Int, Int, Long) -> Unit,
        isCancelled: () -> Boolean,
        onPause: suspend () -> Unit = {},
        skipSet: Set<Int> = emptySet()
    ): List<File> {
        // Files are written as seg_<5-digit index>.ts, the names resume looks for; the returned
        // list keeps the order of segments because awaitAll keeps it.
        destDir.mkdirs()
        val total = segments.size
        var done = 0
        val bytesBySegment = HashMap<Int, Long>()
        // Segments are fetched concurrently; the shared counter and map are guarded by the map's lock.
        val results = coroutineScope {
            segments.mapIndexed { index, url ->
                async {
                    val file = File(destDir, "seg_${"%05d".format(index)}.ts")
                    // Skipped indices are not fetched but still count toward done, with the size
                    // their file already has. For example, with 3 segments and index 1 skipped at
                    // 500 bytes, done still reaches 3 and that total includes those 500 bytes.
                    if (index !in skipSet) {
                        // Cancellation is only checked before a segment starts. The exception
                        // fails the coroutineScope, which cancels the sibling downloads.
                        if (isCancelled()) throw CancelledException()
                        downloadToFile(url, file, { _, _ -> }, onPause)
                    }
                    synchronized(bytesBySegment) {
                        // Keying by index means a segment is counted once in the summed byte
                        // total.
                        bytesBySegment[index] = file.length()
                        done++
                        onProgress(done, total, bytesBySegment.values.sum())
                    }
                    file
                }
            }.awaitAll()
        }
        return results
    }

    /** Resumes a download into dest after existingBytes already present; returns the byte count. */
    suspend fun downloadToFileResumable(
        url: String,
        dest: File,
        existingBytes: Long,
        onProgress: (Long, Long) -> Unit,
        onPause: suspend () -> Unit = {}
    ): Long = withContext(io) {
        // The byte count returned comes from the downloadToFileResumable extension.
        downloadToFileResumable(dest, existingBytes, url, onPause, onProgress)
    }
}
