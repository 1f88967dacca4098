/*
 * Drives whole jobs through the app's repository against the stub servers and checks the results
 * in the MediaStore and in job state. awaitJob polls the repository's job list, and saved reads
 * rows back from a MediaStore table. Robolectric's shadow extractor returns only the tracks
 * registered for a path, so the HLS tests register segment paths before a job starts. In one test,
 * TimedExtractor and TimedMuxer replace those shadows to set a sample time per file and to record
 * what is written.
 */
package com.valbero.app.data

import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.provider.MediaStore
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
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers.ClassParameter
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMuxer
import org.robolectric.shadows.util.DataSource

/** Parse and download jobs through the repository that ValbeRoApp builds, against the stand-in servers. */
@RunWith(RobolectricTestRunner::class)
class DownloadJobsTest {
    private val app get() = ValbeRoApp.instance
    private val repo get() = app.repository

    @Before fun setUp() = TestEnv.setUp()

    /**
     * Checks every 5 ms for up to 20 s until the job with this id satisfies done, which by default
     * means it is no longer active. A job missing from the list keeps the wait going, and the
     * error prints every job.
     */
    private fun awaitJob(id: String, done: (DownloadJob) -> Boolean = { !it.isActive }): DownloadJob {
        val deadline = System.currentTimeMillis() + 20_000
        while (System.currentTimeMillis() < deadline) {
            repo.jobs.value.firstOrNull { it.id == id }?.takeIf(done)?.let { return it }
            Thread.sleep(5)
        }
        error("job $id did not finish: ${repo.jobs.value}")
    }

    /**
     * Each row is the relative path joined to the display name, paired with SIZE; the order of the
     * projection fixes column indexes 0 to 2.
     */
    private fun saved(table: android.net.Uri): List<Pair<String, Long>> =
        app.contentResolver.query(table, arrayOf(MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.RELATIVE_PATH), null, null, null)!!.use { c ->
            buildList { while (c.moveToNext()) add("${c.getString(2)}${c.getString(0)}" to c.getLong(1)) }
        }

    /**
     * The device's demuxer is Robolectric's shadow: it reads the tracks a test registers for a path. Registers a video
     * track for each TS segment file the job may write, and returns their paths in segment order.
     */
    private fun registerTsSegments(jobId: String): List<String> = (0 until 64).map { i ->
        java.io.File(app.cacheDir, "valbero_dl/$jobId/video/seg_%05d.ts".format(i)).path.also { path ->
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), MediaFormat.createVideoFormat("video/avc", 320, 240), ByteArray(4096) { it.toByte() })
        }
    }

    @Test fun xVideoIsDownloadedIntoTheMediaStore() = runBlocking {
        val video = StubMedia.video("x.mp4", kb = 300)
        Stubs.addPost(StubPost(Platform.X, "1790000000000000011", "Ann", "ann", videos = listOf(video)))
        val info = repo.parseLink("https://x.com/ann/status/1790000000000000011")
        repo.startDownload(info, info.medias.single())
        // A job id is the post id, an underscore and the media index.
        val job = awaitJob("1790000000000000011_0")
        assertEquals(job.error, DownloadPhase.Done, job.phase)
        val row = saved(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).single()
        assertTrue(row.first, row.first.startsWith("Movies/X-Catch/"))
        assertEquals(video.length(), row.second)
        assertTrue(repo.isDownloaded(repo.downloadKey(info, info.medias.single())))
        // Once its finished job is deleted, after its run has removed its temp files, the same media downloads again.
        val temp = java.io.File(app.cacheDir, "valbero_dl/${job.id}")
        // Waits up to 4000 × 5 ms = 20 s for the job's temp directory to disappear before the job
        // is deleted.
        repeat(4000) { if (temp.exists()) Thread.sleep(5) }
        repo.deleteJob(job.id)
        repo.startDownload(info, info.medias.single())
        // Same id again: after deleteJob, the same media downloads a second time to Done.
        awaitJob(job.id).let { assertEquals(it.error, DownloadPhase.Done, it.phase) }
    }

    @Test fun photosOfAPostGetTheirOwnJobs() = runBlocking {
        Stubs.addPost(StubPost(Platform.DOUYIN, "7300000000000000021", images = listOf(StubMedia.image("p1.png"), StubMedia.image("p2.jpg"))))
        // includeImages = true makes the two photos appear as medias with indexes 0 and 1.
        val info = repo.parseLink("https://www.douyin.com/note/7300000000000000021", includeImages = true)
        assertEquals(listOf(0, 1), info.medias.map { it.index })
        info.medias.forEach { repo.startDownload(info, it) }
        info.medias.forEach { assertEquals(DownloadPhase.Done, awaitJob("${info.id}_${it.index}").phase) }
        assertEquals(2, saved(MediaStore.Images.Media.EXTERNAL_CONTENT_URI).count { it.first.startsWith("DCIM/X-Catch/") })
    }

    @Test fun kuaishouTiktokAndXiaohongshuVideosAreDownloaded() = runBlocking {
        val xhs = "64b0c0c0000000001e00abcd"
        // The xiaohongshu link carries, as xsec_token, the token the stub computes for the post
        // id.
        val links = mapOf(
            StubPost(Platform.KUAISHOU, "3xks1", videos = listOf(StubMedia.video("k.mp4"))) to "https://www.kuaishou.com/short-video/3xks1",
            StubPost(Platform.TIKTOK, "7300000000000000061", handle = "tt", videos = listOf(StubMedia.video("t.mp4"))) to
                "https://www.tiktok.com/@tt/video/7300000000000000061",
            StubPost(Platform.XIAOHONGSHU, xhs, videos = listOf(StubMedia.video("r.mp4"))) to
                "https://www.xiaohongshu.com/explore/$xhs?xsec_token=${com.valbero.stubs.XiaohongshuStub.token(xhs)}",
        )
        for ((post, link) in links) {
            Stubs.addPost(post)
            val info = repo.parseLink(link)
            assertEquals(post.platform, info.platform)
            repo.startDownload(info, info.medias.single())
            // The link, followed by the job's error, is the message, so a failure names its
            // platform.
            awaitJob("${info.id}_0").let { assertEquals(link + it.error, DownloadPhase.Done, it.phase) }
        }
        assertEquals(3, saved(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).size)
    }

    @Test fun pausedDownloadWaitsAndResumesToTheWholeFile() = runBlocking {
        val video = StubMedia.video("big.mp4", kb = 8 * 1024)
        Stubs.addPost(StubPost(Platform.X, "1790000000000000031", videos = listOf(video)))
        val info = repo.parseLink("https://x.com/a/status/1790000000000000031")
        val id = "1790000000000000031_0"
        repo.startDownload(info, info.medias.single())
        awaitJob(id) { it.phase == DownloadPhase.Downloading }
        repo.togglePause(id)
        // 300 ms lets the run reach its pause check; progress must then still be below 1.
        Thread.sleep(300)
        val paused = repo.jobs.value.single { it.id == id }
        // While paused, the phase stays Downloading and only the paused flag is set.
        assertTrue(paused.paused && paused.phase == DownloadPhase.Downloading && paused.progress < 1f)
        repo.togglePause(id)
        awaitJob(id).let { assertEquals(it.error, DownloadPhase.Done, it.phase) }
        // Resuming must end at the full source length, not at what was written after the pause.
        assertEquals(video.length(), saved(MediaStore.Video.Media.EXTERNAL_CONTENT_URI).single().second)
    }

    @Test fun hlsTsVideoIsJoinedFromItsSegments() = runBlocking {
        Stubs.addPost(StubPost(Platform.BLUESKY, "3khls", "Bob", "bob.bsky.social", videos = listOf(StubMedia.video("h.ts", kb = 200)), hls = true))
        val info = repo.parseLink("https://bsky.app/profile/bob.bsky.social/post/3khls")
        // Registered before startDownload, because the job reads its segments through the shadow
        // extractor while it runs.
        registerTsSegments("3khls_0")
        repo.startDownload(info, info.medias.single())
        val job = awaitJob("3khls_0")
        assertEquals(job.error, DownloadPhase.Done, job.phase)
    }

    /** Segments of a recording whose timestamps run on (the first at 10 s, each 2 s after the last) lie end to end from 0. */
    @Config(shadows = [TimedExtractor::class, TimedMuxer::class])
    @Test fun hlsTsSegmentsWithRunningTimestampsLieEndToEnd() = runBlocking {
        Stubs.addPost(StubPost(Platform.BLUESKY, "3krun", "Bob", "bob.bsky.social", videos = listOf(StubMedia.video("r.ts", kb = 200)), hls = true))
        val info = repo.parseLink("https://bsky.app/profile/bob.bsky.social/post/3krun")
        // Segment i starts at 10 s + i × 2 s, in µs: 10_000_000, 12_000_000, and so on.
        registerTsSegments("3krun_0").forEachIndexed { i, path -> TimedExtractor.startUs[path] = 10_000_000L + i * 2_000_000L }
        repo.startDownload(info, info.medias.single())
        assertEquals(DownloadPhase.Done, awaitJob("3krun_0").phase)
        // The shadow reads each segment as one sample, which spanPlusStep counts as 33_333 µs long.
        assertTrue(TimedMuxer.times.size > 1)
        // Each written sample's time equals its index × 33_333 µs from 0, so both the 10 s offset
        // and the 2 s gaps are gone.
        assertEquals(TimedMuxer.times.indices.map { it * 33_333L }, TimedMuxer.times)
    }

    @Test fun unknownPostIsNotFound() = runBlocking {
        val e = runCatching { repo.parseLink("https://x.com/a/status/1790000000000000099") }.exceptionOrNull()
        // A post id that was never added gives ApiException with code 404; any other exception
        // type fails the cast.
        assertEquals(404, (e as XApiClient.ApiException).code)
    }
}

/** The device's demuxer as Robolectric shadows it, giving each file's sample the start time a test sets for its path. */
@Implements(MediaExtractor::class)
class TimedExtractor : ShadowMediaExtractor() {
    private var path = ""
    /**
     * Remembers the path so that getSampleTime can look up its start.
     */
    @Implementation override fun setDataSource(path: String) { this.path = path; super.setDataSource(path) }
    /**
     * Gives the same time for every sample of a file, and 0 for a path with no entry.
     */
    @Implementation fun getSampleTime(): Long = startUs[path] ?: 0L
    /**
     * A concurrent map, because the test fills it while the job's own thread reads it.
     */
    companion object { val startUs = java.util.concurrent.ConcurrentHashMap<String, Long>() }
}

/** Robolectric's muxer, keeping the presentation time of each sample written. */
@Implements(MediaMuxer::class)
class TimedMuxer : ShadowMediaMuxer() {
    @RealObject private lateinit var muxer: MediaMuxer
    /**
     * Records the time, then runs MediaMuxer's own writeSampleData directly, without going back
     * through this shadow.
     */
    @Implementation fun writeSampleData(track: Int, buf: java.nio.ByteBuffer, info: android.media.MediaCodec.BufferInfo) {
        times += info.presentationTimeUs
        Shadow.directlyOn<Unit, MediaMuxer>(muxer, MediaMuxer::class.java, "writeSampleData", ClassParameter.from(Int::class.javaPrimitiveType, track),
            ClassParameter.from(java.nio.ByteBuffer::class.java, buf), ClassParameter.from(android.media.MediaCodec.BufferInfo::class.java, info))
    }
    /**
     * Synchronized, because the job's thread adds times while the test reads the list.
     */
    companion object { val times: MutableList<Long> = java.util.Collections.synchronizedList(mutableListOf()) }
}
