/*
 * Runs downloads that outlive one repository instance and checks the service they start. A
 * pending-task entry or a paused download is handed to a freshly built DownloadRepository, which
 * restores the job and finishes it. A started download must launch DownloadService with a
 * foreground notification, and no notification may remain once the service stops itself. The tests
 * poll shared state through until, which keeps the main looper running so that posted work
 * advances.
 */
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

    /**
     * Checks ok every 10 ms and idles the main Robolectric looper between checks. check throws
     * IllegalStateException with the given message once 20 s pass without ok turning true.
     */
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
        // parseLinkQuiet supplies the parsed info that the pending entry stores; no download is
        // started in this repository.
        val info = app.repository.parseLinkQuiet(link)
        // What startDownload leaves behind when the process ends before the job is done.
        app.repository.pendingTasks.put(info, link)
        // The next process builds its repository as ValbeRoApp does and restores at start.
        val restarted = DownloadRepository(app, XApiClient(app.okHttp, app.loginStore), app.loginStore)
        restarted.restorePendingTasks()
        // The new repository holds only the restored job, so singleOrNull stays null until that
        // job appears.
        until("restored job done") { restarted.jobs.value.singleOrNull()?.phase == DownloadPhase.Done }
        // The pending entry is polled separately, so it only has to be gone at some point after
        // the job reports Done.
        until("snapshot pruned") { restarted.pendingTasks.all().isEmpty() }
    }

    @Test fun aPartlyDownloadedVideoGoesOnFromItsBytesAfterARestart() = runBlocking {
        // 8 * 1024 kB is far more than the megabyte or so read before the pause check, so the run
        // is still mid-file when it holds.
        val video = StubMedia.video("part.mp4", kb = 8 * 1024)
        val first = video.readBytes()
        Stubs.addPost(StubPost(Platform.X, "1790000000000000045", videos = listOf(video)))
        val link = "https://x.com/a/status/1790000000000000045"
        val id = "1790000000000000045_0"
        val info = app.repository.parseLink(link)
        app.repository.startDownload(info, info.medias.single())
        until("downloading") { app.repository.jobs.value.single().phase == DownloadPhase.Downloading }
        app.repository.togglePause(id)
        // The run holds at its next pause check, after its first megabyte or so.
        Thread.sleep(300)
        // These are the bytes on disk when the run held, and all of them came from the original
        // content.
        val kept = java.io.File(app.cacheDir, "valbero_dl/$id/source.mp4").length()
        // The server's file changes meanwhile, so the saved file shows which bytes came from which run.
        video.writeBytes(ByteArray(first.size) { (it % 251).toByte() })
        val restarted = DownloadRepository(app, XApiClient(app.okHttp, app.loginStore), app.loginStore)
        restarted.restorePendingTasks()
        until("restored job done") { restarted.jobs.value.singleOrNull()?.phase == DownloadPhase.Done }
        val saved = app.contentResolver.openInputStream(restarted.jobs.value.single().outputUri!!)!!.use { it.readBytes() }
        // Cancels the job that is still paused in the first repository.
        app.repository.cancel(id)
        assertEquals(first.size, saved.size)
        assertTrue(kept > 0 && first.copyOf(kept.toInt()).contentEquals(saved.copyOf(kept.toInt())))
        // Finds the last index from kept onward whose byte matches the new pattern; it must be the
        // file's final byte, so the tail came from the changed server file. last throws
        // NoSuchElementException if no byte matches.
        assertEquals(first.size - 1L, (kept until first.size).last { saved[it.toInt()] == (it % 251).toByte() })
    }

    @Test fun serviceShowsProgressWhileActiveAndStopsAfter() = runBlocking {
        Stubs.addPost(StubPost(Platform.X, "1790000000000000051", videos = listOf(StubMedia.video("s.mp4"))))
        val info = app.repository.parseLink("https://x.com/a/status/1790000000000000051")
        app.repository.startDownload(info, info.medias.single())
        // Robolectric only records the start request on the application, so the service is built
        // and started by hand from that intent.
        val started = shadowOf(app).nextStartedService
        assertEquals(DownloadService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(DownloadService::class.java, started).create().startCommand(0, 1).get()
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(com.valbero.app.R.string.notif_download_title), shown.extras.getString("android.title"))
        // Waits for the service to stop itself; the notification manager must then show nothing.
        until("service stopped") { shadowOf(service).isStoppedBySelf }
        assertTrue(shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.isEmpty())
    }
}
