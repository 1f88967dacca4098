package com.valbero.app.data

import android.app.NotificationManager
import android.os.Looper
import com.valbero.app.ValbeRoApp
import com.valbero.stubs.StubMedia
import com.valbero.stubs.StubPost
import com.valbero.stubs.Stubs
import com.valbero.stubs.TestEnv
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Downloads outside the screen: restored after a restart, shown by the foreground service. */
@RunWith(RobolectricTestRunner::class)
class BackgroundJobsTest {
    private val app get() = ValbeRoApp.instance

    @Before fun setUp() = TestEnv.setUp()

    private fun until(what: String, ok: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!ok()) {
            check(System.currentTimeMillis() < deadline) { what }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    @Test fun pendingDownloadsStartAgainAfterARestart() = runBlocking {
        Stubs.addPost(StubPost(Platform.X, "1790000000000000041", videos = listOf(StubMedia.video("r.mp4"))))
        val link = "https://x.com/a/status/1790000000000000041"
        val info = app.repository.parseLinkQuiet(link)
        // What startDownload leaves behind when the process ends before the job is done.
        app.repository.pendingTasks.put(info, link)
        // The next process builds its repository as ValbeRoApp does and restores at start.
        val restarted = DownloadRepository(app, XApiClient(app.okHttp, app.loginStore), app.loginStore)
        restarted.restorePendingTasks()
        until("restored job done") { restarted.jobs.value.singleOrNull()?.phase == DownloadPhase.Done }
        until("snapshot pruned") { restarted.pendingTasks.all().isEmpty() }
    }

    @Test fun serviceShowsProgressWhileActiveAndStopsAfter() = runBlocking {
        Stubs.addPost(StubPost(Platform.X, "1790000000000000051", videos = listOf(StubMedia.video("s.mp4"))))
        val info = app.repository.parseLink("https://x.com/a/status/1790000000000000051")
        app.repository.startDownload(info, info.medias.single())
        val started = shadowOf(app).nextStartedService
        assertEquals(DownloadService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(DownloadService::class.java, started).create().startCommand(0, 1).get()
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(com.valbero.app.R.string.notif_download_title), shown.extras.getString("android.title"))
        until("service stopped") { shadowOf(service).isStoppedBySelf }
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }
}
