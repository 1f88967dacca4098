/*
 * The foreground service that keeps downloads alive while the app is in the background. It
 * follows DownloadRepository.jobs and shows one progress notification for the active jobs, and
 * stops itself once none is active.
 */
package com.valbero.app.data

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.valbero.app.R
import com.valbero.app.ValbeRoApp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

class DownloadService : Service() {

    /**
     * Runs on the main thread; onDestroy cancels it, which also ends the jobs collector.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    /**
     * Each start() call reaches onStartCommand again, and this flag keeps those later calls from
     * launching a second collector.
     */
    private var collecting = false

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * Every call puts the service in the foreground first, as a service started with
     * startForegroundService must do promptly.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val nm = getSystemService(NotificationManager::class.java)!!
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel that already exists does nothing, so doing it on every start is
            // harmless.
            nm.createNotificationChannel(NotificationChannel(CHANNEL_ID, getString(R.string.notif_channel_name),
                NotificationManager.IMPORTANCE_LOW).apply { description = getString(R.string.notif_channel_desc) })
        }
        val first = buildNotification(ValbeRoApp.instance.repository.jobs.value)
        // From API 29, the data-sync foreground type is passed with the notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, first, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            startForeground(NOTIFICATION_ID, first)
        }
        if (!collecting) {
            collecting = true
            scope.launch {
                // Each emission of jobs either stops the service once no job is active or replaces
                // the one notification with fresh totals.
                ValbeRoApp.instance.repository.jobs.collect { jobs ->
                    if (jobs.none { it.isActive }) {
                        stopForeground(STOP_FOREGROUND_REMOVE)
                        stopSelf()
                    } else {
                        nm.notify(NOTIFICATION_ID, buildNotification(jobs))
                    }
                }
            }
        }
        // If the system kills the service, it isn't recreated.
        return START_NOT_STICKY
    }

    private fun buildNotification(jobs: List<DownloadJob>): android.app.Notification {
        val active = jobs.filter { it.isActive }
        // The percent is the mean of the active jobs' progress fractions; for example, 0.5 and
        // 0.25 give 37.5, truncated to 37.
        val percent = if (active.isEmpty()) 0 else (active.sumOf { it.progress.toDouble() } / active.size * 100).toInt()
        val speed = active.sumOf { it.speedBytesPerSec }
        val text = when {
            // The waiting text shows until at least one active job reports progress above zero.
            active.isEmpty() || active.all { it.progress <= 0f } -> getString(R.string.notif_download_waiting)
            speed > 0 -> getString(R.string.notif_download_progress_speed, percent, formatSpeed(speed))
            else -> getString(R.string.notif_download_progress, percent)
        }
        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_stat_download)
            .setContentTitle(getString(R.string.notif_download_title))
            .setContentText(text)
            .setProgress(100, percent, active.isEmpty())
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun formatSpeed(bytesPerSec: Long): String = when {
        // 1572864 B/s shows as "1.5 MB/s" and 512000 B/s as "500 KB/s"; the format follows the
        // default locale.
        bytesPerSec >= 1024 * 1024 -> "%.1f MB/s".format(bytesPerSec / 1048576.0)
        else -> "%d KB/s".format(bytesPerSec / 1024)
    }

    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    companion object {
        private const val CHANNEL_ID = "downloads"
        private const val NOTIFICATION_ID = 1001

        fun start(context: Context) {
            ContextCompat.startForegroundService(context, Intent(context, DownloadService::class.java))
        }
    }
}
