package com.valbero.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valbero.app.data.Platform
import com.valbero.stubs.StubMedia
import com.valbero.stubs.StubPost
import com.valbero.stubs.Stubs
import com.valbero.stubs.TestEnv
import org.junit.Rule
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import android.media.MediaFormat
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import java.time.Duration
import kotlin.system.exitProcess

/**
 * The start (not part of the suite: the name doesn't match *Test): MainActivity under Robolectric with
 * the stubs running, optionally with a link shared into it, until the app is idle; prints the screen's
 * text and saves a screenshot. See the README. Properties (blank = unset):
 *   app.link    text shared into MainActivity as ACTION_SEND text/plain
 *   app.posts   file of posts for the stubs, one a line: `PLATFORM ID [hls] [login] FILE...`; a FILE
 *               that does not exist is made as a sample (.jpg/.jpeg/.png: image, else video)
 *   app.timeout seconds to wait at most (default 120); app.out: the PNG (default target/screenshots/app.png)
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RunApp {
    @get:Rule val compose = createEmptyComposeRule()

    private fun prop(name: String) = System.getProperty(name)?.takeIf { it.isNotBlank() }

    @Test fun run() {
        TestEnv.setUp()
        prop("app.posts")?.let { path -> File(path).readLines().forEach(::addPost) }
        val intent = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
        prop("app.link")?.let {
            intent.action = Intent.ACTION_SEND; intent.type = "text/plain"; intent.putExtra(Intent.EXTRA_TEXT, it)
        }
        ActivityScenario.launch<MainActivity>(intent).use { scenario ->
            waitUntilIdle(Duration.ofSeconds(prop("app.timeout")?.toLong() ?: 120))
            val roots = compose.onAllNodes(isRoot(), useUnmergedTree = true)
            roots.fetchSemanticsNodes().indices.forEach { println(roots[it].printToString()) }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                val canvas = Canvas(bitmap)
                view.draw(canvas)
                // Dialogs have windows of their own: drawn dimmed over the activity, centred as shown.
                windowViews().filter { it !== view && it.isShown }.forEach { w ->
                    canvas.drawColor(0x66000000)
                    canvas.save()
                    canvas.translate((view.width - w.width) / 2f, (view.height - w.height) / 2f)
                    w.draw(canvas)
                    canvas.restore()
                }
                val out = File(prop("app.out") ?: "target/screenshots/app.png").absoluteFile.apply { parentFile.mkdirs() }
                out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: ${out.path}")
            }
        }
    }

    private fun addPost(line: String) {
        val words = line.trim().split(Regex("\\s+"))
        if (words.size < 2 || words[0].startsWith("#")) return
        val files = words.drop(2).filter { it != "hls" && it != "login" }.map { name ->
            File(name).takeIf { it.exists() }
                ?: if (name.substringAfterLast('.').lowercase() in setOf("jpg", "jpeg", "png")) StubMedia.image(name) else StubMedia.video(name)
        }
        val (images, videos) = files.partition { it.extension.lowercase() in setOf("jpg", "jpeg", "png") }
        Stubs.addPost(StubPost(Platform.valueOf(words[0].uppercase()), words[1], videos = videos, images = images,
            hls = "hls" in words, requiresLogin = "login" in words))
        files.indices.forEach { feedDemuxer(File(ValbeRoApp.instance.cacheDir, "valbero_dl/${words[1]}_$it")) }
    }

    // The device's demuxer is Robolectric's shadow: it reads the tracks registered for a path, so the
    // host registers the files that the HLS (TS) and DASH paths of a job hand to Mp4Muxer.
    private fun feedDemuxer(jobDir: File) {
        val video = MediaFormat.createVideoFormat("video/avc", 1280, 720)
        val sample = ByteArray(4096) { it.toByte() }
        (0 until 256).forEach { ShadowMediaExtractor.addTrack(DataSource.toDataSource(File(jobDir, "video/seg_%05d.ts".format(it)).path), video, sample) }
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(File(jobDir, "dash_video.mp4").path), video, sample)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(File(jobDir, "dash_audio.mp4").path),
            MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 2), sample)
    }

    // Idle = no download active and no HTTP call running for two seconds in a row (a parse in
    // progress makes calls), with the main looper and Compose's clock kept moving meanwhile.
    private fun waitUntilIdle(max: Duration) {
        val app = ValbeRoApp.instance
        val end = System.nanoTime() + max.toNanos()
        var quietSince = 0L
        while (System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            compose.mainClock.advanceTimeBy(50)
            val busy = app.repository.jobs.value.any { it.isActive } || app.okHttp.dispatcher.runningCallsCount() > 0
            val now = System.nanoTime()
            if (busy) quietSince = 0L else if (quietSince == 0L) quietSince = now else if (now - quietSince > 2_000_000_000L) break
            Thread.sleep(50)
        }
        compose.waitForIdle()
    }

    @Suppress("UNCHECKED_CAST")
    private fun windowViews(): List<View> = Class.forName("android.view.WindowManagerGlobal").let { c ->
        c.getDeclaredField("mViews").apply { isAccessible = true }.get(c.getMethod("getInstance").invoke(null)) as List<View>
    }

    companion object {
        @JvmStatic fun main(args: Array<String>) {
            val result = JUnitCore.runClasses(RunApp::class.java)
            result.failures.forEach { println(it.trace) }
            exitProcess(if (result.wasSuccessful()) 0 else 1)
        }
    }
}
