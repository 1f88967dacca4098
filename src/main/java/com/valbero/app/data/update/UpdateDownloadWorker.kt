/*
 * Runs as a WorkManager coroutine job that fetches the update APK described by the cached
 * manifest. The bytes go into a partial file, which becomes the final APK once the whole body is
 * written. doWork first checks that a manifest exists, that no job is active and that there is
 * free space. It then clears older staged versions and either accepts an already-verified APK or
 * calls downloadResumable and checks size and SHA-256. Every success ends in onDownloaded, which
 * records the path, informs UpdateManager and posts the ready notification.
 */
package com.valbero.app.data.update

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.StatFs
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.WorkerParameters
import com.valbero.app.MainActivity
import com.valbero.app.R
import com.valbero.app.ValbeRoApp
import com.valbero.app.util.UpdateManager
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Resumable background downloader for the update APK.
 *
 * Behavior:
 *  - resume via HTTP Range (`Range: bytes=<have>-`); a 200 reply restarts the
 *    download from scratch;
 *  - SHA-256 verification after every completion; mismatch → delete the APK
 *    and download once more; a second mismatch also deletes `.apk.part` and fails;
 *  - free-space pre-check with a 20% safety margin;
 *  - network failures are retried while the run attempt count is below 3;
 *  - defers while any job is active (up to 5 retries) so the update never
 *    interrupts an active download;
 *  - bookkeeping + UI notification only on full integrity success.
 */
class UpdateDownloadWorker(
    appContext: Context,
    params: WorkerParameters,
) : CoroutineWorker(appContext, params) {

    /**
     * All file, hashing and network work runs on the IO dispatcher, and every exit returns a
     * WorkManager Result; retry lets WorkManager schedule another run with a higher
     * runAttemptCount.
     */
    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        val prefs = UpdatePrefs(applicationContext)
        // Without a cached manifest there is no URL, size or hash to work with, so the run fails
        // without retrying.
        val manifest = prefs.cachedManifest()
            ?: return@withContext Result.failure().also { UpdateManager.onDownloadFailed("no manifest") }

        // Defer while any task is actively downloading so we never contend.
        if (ValbeRoApp.instance.repository.jobs.value.any { it.isActive }) {
            // runAttemptCount starts at 0, so runs 0 through 4 defer with retry and the sixth
            // blocked run fails.
            return@withContext if (runAttemptCount < MAX_DEFER_RETRY) Result.retry()
            else Result.failure().also { UpdateManager.onDownloadFailed("busy") }
        }

        // This check comes before the cleanup below, so a lack of space leaves staged files
        // untouched and only posts a notice.
        if (!hasEnoughSpace(manifest.sizeBytes)) {
            notifySimple(applicationContext.getString(R.string.update_error_no_space))
            UpdateManager.onDownloadFailed("no space")
            return@withContext Result.failure()
        }

        // Garbage-collect any old staged version before downloading the target.
        UpdateStore.keepOnly(applicationContext, manifest.versionName)

        // Both paths are keyed by versionName; bytes land in part, which becomes target only after
        // its body is fully read.
        val target = UpdateStore.apkFile(applicationContext, manifest.versionName)
        val part = UpdateStore.partFile(applicationContext, manifest.versionName)

        // Fast path: a previously verified APK is already present.
        if (target.exists() && target.length() == manifest.sizeBytes &&
            UpdateStore.sha256(target) == manifest.sha256
        ) {
            onDownloaded(prefs, target)
            return@withContext Result.success()
        }

        // The loop repeats only after a checksum mismatch, because a thrown download error leaves
        // doWork at once; the first mismatch sets attemptClean and the second fails, so at most
        // two passes run.
        var networkAttempts = 0
        var attemptClean = false
        while (networkAttempts < MAX_NETWORK_RETRY) {
            networkAttempts++
            try {
                downloadResumable(manifest, part, target)
            } catch (e: Exception) {
                UpdateManager.onDownloadFailed(e.message ?: "download error")
                // This uses runAttemptCount, not networkAttempts, so the budget counts whole
                // worker runs: runs 0, 1 and 2 retry, and run 3 fails.
                return@withContext if (runAttemptCount < MAX_NETWORK_RETRY) Result.retry()
                else Result.failure()
            }

            // Verify integrity.
            if (target.length() == manifest.sizeBytes &&
                UpdateStore.sha256(target) == manifest.sha256
            ) {
                onDownloaded(prefs, target)
                return@withContext Result.success()
            }

            // Checksum failure.
            target.delete()
            if (attemptClean) {
                // Second failure after one clean retry → cancel everything.
                part.delete()
                UpdateManager.onDownloadFailed("checksum")
                return@withContext Result.failure()
            }
            // The part was already renamed onto the now-deleted target, so the next pass sends no
            // Range header and downloads the full body.
            attemptClean = true
            if (networkAttempts >= MAX_NETWORK_RETRY) return@withContext Result.failure()
        }
        Result.failure()
    }

    /** Download (or resume) the APK into `part`, then rename to `target`. */
    private suspend fun downloadResumable(
        manifest: UpdateManifest,
        part: File,
        target: File,
    ) {
        // A part at or beyond the manifest size cannot be resumed; deleting it means the Range
        // check below sees no file and requests everything.
        val existing = if (part.exists()) part.length() else 0L
        // Drop a part file that is somehow already complete.
        if (existing > 0 && existing >= manifest.sizeBytes) part.delete()

        // The Range offset is the current part length, so a 4,194,304-byte part asks for
        // bytes=4194304-.
        val request = Request.Builder()
            .url(manifest.apkUrl)
            .header("Cache-Control", "no-cache")
            .apply { if (part.exists() && part.length() > 0) header("Range", "bytes=${part.length()}-") }
            .build()

        client.newCall(request).execute().use { resp ->
            when {
                // Any other status is thrown as an IOException and handled by doWork's retry
                // logic.
                resp.code == 200 || resp.code == 206 -> {
                    val body = resp.body ?: throw IOException("empty body")
                    // A 206 counts as a resume only if the part still exists; otherwise counting
                    // and writing restart at zero.
                    val resumed = resp.code == 206 && part.exists()
                    var bytesDownloaded = if (resumed) part.length() else 0L
                    // When resuming, contentLength would cover only the remaining range, so total
                    // is the manifest size. A 4 MB part of a 10 MB APK therefore starts at done 4
                    // MB, total 10 MB. A fresh body uses contentLength when it is positive,
                    // otherwise the manifest size.
                    val total = if (resumed) manifest.sizeBytes
                    else (body.contentLength().takeIf { it > 0 } ?: manifest.sizeBytes)

                    // If we asked for a range but the server ignored it, restart.
                    if (!resumed) part.delete()

                    // Append only when resuming; otherwise the part was just deleted and is
                    // created empty.
                    val out = FileOutputStream(part, /* append = */ resumed)
                    val buf = ByteArray(16 * 1024)
                    out.use { fos ->
                        body.byteStream().use { stream ->
                            while (true) {
                                // Checking isStopped per chunk aborts promptly, and the thrown
                                // exception skips the rename, so the written bytes stay in the
                                // part for a later resume.
                                if (isStopped) throw IOException("stopped")
                                val read = stream.read(buf)
                                // read returns -1 at end of stream; a 0 is treated as the end too.
                                if (read <= 0) break
                                fos.write(buf, 0, read)
                                bytesDownloaded += read
                                UpdateManager.onDownloadProgress(bytesDownloaded, total)
                                // Surface progress to WorkInfo observers.
                                publishProgress(bytesDownloaded, total)
                            }
                        }
                        fos.flush()
                    }
                }
                else -> throw IOException("HTTP ${resp.code}")
            }
        }
        // If renaming fails, copying with overwrite and then deleting the part gives the same end
        // state.
        if (!part.renameTo(target)) {
            part.copyTo(target, overwrite = true)
            part.delete()
        }
    }

    /**
     * For example, done 1,048,576 emits, while 1,050,000 is skipped unless it equals total;
     * observers read the keys bytes and total.
     */
    private suspend fun publishProgress(done: Long, total: Long) {
        // Only emit at exact 512 KB boundaries or on completion.
        if (done % (512 * 1024) != 0L && done != total) return
        val data = Data.Builder()
            .putLong("bytes", done).putLong("total", total).build()
        setProgress(data)
    }

    private fun onDownloaded(prefs: UpdatePrefs, apk: File) {
        // The path is stored in prefs before UpdateManager is told about the APK.
        prefs.setPendingApkPath(apk.absolutePath)
        UpdateManager.onDownloaded(apk)
        notifyReady()
    }

    // ---- Notifications ------------------------------------------------------

    private fun notifyReady() {
        ensureChannel()
        val launch = Intent(applicationContext, MainActivity::class.java).apply {
            // NEW_TASK allows starting the activity from a non-activity context, and CLEAR_TOP
            // reuses an existing MainActivity in the task.
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
            data = Uri.parse("valbero://update")
        }
        // Using ID_READY as the request code together with FLAG_UPDATE_CURRENT means repeated
        // posts reuse one PendingIntent.
        val pending = PendingIntent.getActivity(
            applicationContext,
            ID_READY,
            launch,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
        val n = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(applicationContext.getString(R.string.update_notify_ready_title))
            .setContentText(applicationContext.getString(R.string.update_notify_ready_text))
            .setAutoCancel(true)
            .setContentIntent(pending)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .build()
        // runCatching swallows any failure from notify, so a verified download is never turned
        // into a failed run by the notification.
        runCatching { NotificationManagerCompat.from(applicationContext).notify(ID_READY, n) }
    }

    private fun notifySimple(text: String) {
        ensureChannel()
        val n = NotificationCompat.Builder(applicationContext, CHANNEL_ID)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(applicationContext.getString(R.string.update_notify_title))
            .setContentText(text)
            .setAutoCancel(true)
            .build()
        // This shares ID_READY with notifyReady, so the notice replaces any ready notification
        // instead of stacking beside it.
        runCatching { NotificationManagerCompat.from(applicationContext).notify(ID_READY, n) }
    }

    private fun ensureChannel() {
        // Notification channels exist only from Android O; earlier versions post without one.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val mgr = applicationContext.getSystemService(NotificationManager::class.java) ?: return
        // The channel is created only once; later calls return here.
        if (mgr.getNotificationChannel(CHANNEL_ID) != null) return
        val ch = NotificationChannel(
            CHANNEL_ID,
            applicationContext.getString(R.string.update_channel_name),
            NotificationManager.IMPORTANCE_LOW,
        ).apply { setShowBadge(false) }
        mgr.createNotificationChannel(ch)
    }

    // ---- Helpers ------------------------------------------------------------

    private fun hasEnoughSpace(sizeBytes: Long): Boolean {
        // An unknown or zero size skips the check.
        if (sizeBytes <= 0L) return true
        // If StatFs throws, the check passes rather than blocking the download.
        return runCatching {
            val stat = StatFs(applicationContext.cacheDir.absolutePath)
            // For example, a 50,000,000-byte APK needs more than 60,000,000 available bytes in the
            // cache directory; multiplying before dividing keeps integer precision.
            val available = stat.availableBytes
            // Require 20% headroom over the APK size.
            available > sizeBytes * 12 / 10
        }.getOrDefault(true)
    }

    companion object {
        const val WORK_NAME = "update_download"
        private const val CHANNEL_ID = "valbero_update"
        private const val ID_READY = 4103
        private const val MAX_NETWORK_RETRY = 3
        private const val MAX_DEFER_RETRY = 5
        private const val MAX_CHECKSUM_RETRY = 2

        /**
         * Built lazily once and shared by every worker instance; redirects, including to HTTPS,
         * are followed for the APK URL.
         */
        private val client: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .followRedirects(true)
                .followSslRedirects(true)
                .build()
        }
    }
}
