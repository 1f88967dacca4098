package com.valbero.app.data

import android.media.MediaFormat
import com.valbero.app.R
import com.valbero.app.ValbeRoApp
import com.valbero.app.ui.home.HomeViewModel
import com.valbero.app.util.BilibiliPromptPrefs
import com.valbero.stubs.BilibiliStub
import com.valbero.stubs.StubMedia
import com.valbero.stubs.StubPost
import com.valbero.stubs.Stubs
import com.valbero.stubs.TestEnv
import java.io.File
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** Weibo, Bilibili, Toutiao/Xigua, AcFun, Pinterest and Haokan links parsed and downloaded through the repository. */
@RunWith(RobolectricTestRunner::class)
class PlatformClientsTest {
    private val app get() = ValbeRoApp.instance
    private val repo get() = app.repository

    @Before fun setUp() = TestEnv.setUp()

    /**
     * Builds a post by author "Ann" with the given number of videos and images, for example videos
     * = 1, images = 1 for id "X" gives "X-0.mp4" and "X-0.png". With hls set, the video names end
     * in .ts instead of .mp4.
     */
    private fun add(platform: Platform, id: String, videos: Int = 1, images: Int = 0, hls: Boolean = false) = Stubs.addPost(
        StubPost(platform, id, authorName = "Ann", handle = "42", text = "hello $id", hls = hls,
            videos = List(videos) { StubMedia.video("$id-$it.${if (hls) "ts" else "mp4"}") },
            images = List(images) { StubMedia.image("$id-$it.png") }),
    )

    /** Parses [link] and downloads its media [index]; returns the parsed post and the job's last phase. */
    private fun download(link: String, index: Int = 0): Pair<TweetInfo, DownloadJob> = runBlocking {
        // includeImages = true keeps photos in medias, so an index can point at an image as well
        // as a video.
        val info = repo.parseLink(link, includeImages = true)
        repo.startDownload(info, info.medias[index])
        // The wait is capped at 60 seconds, so a download that hangs fails the test instead of
        // blocking it.
        val job = withTimeout(60_000) {
            // Job ids join the post id and media index, such as "Nq1AbC9_1". The flow is read
            // until that job is present and no longer active, and then the job itself is taken
            // from that snapshot.
            repo.jobs.first { jobs -> jobs.any { it.id == "${info.id}_$index" && !it.isActive } }.first { it.id == "${info.id}_$index" }
        }
        info to job
    }

    /**
     * The job's error is used as the failure message, so a failed download shows why it failed.
     */
    private fun assertDone(job: DownloadJob) = assertEquals(job.error, DownloadPhase.Done, job.phase)

    /** Lets the shadow MediaExtractor read [files] (paths the repository writes) as one [mime] track each. */
    private fun feedExtractor(mime: String, vararg files: File) = files.forEach {
        // A video mime gets a 1280x720 format and any other mime gets 44100 Hz stereo audio, which
        // matches the two kinds of track these tests feed.
        val format = if (mime.startsWith("video/")) MediaFormat.createVideoFormat(mime, 1280, 720)
        else MediaFormat.createAudioFormat(mime, 44100, 2)
        // Each file gets one track of 4096 sample bytes, registered under the file's absolute path
        // before the repository has written it.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(it.absolutePath), format, ByteArray(4096) { i -> i.toByte() })
    }

    /**
     * Gives the per-job working directory, cacheDir/valbero_dl/<id>_<index>, for example
     * valbero_dl/BV1xx411c7mD_0.
     */
    private fun jobDir(id: String, index: Int = 0) = File(app.cacheDir, "valbero_dl/${id}_$index")

    @Test fun weiboMixedPostKeepsItsOrderAndDownloadsTheVideo() {
        add(Platform.WEIBO, "Nq1AbC9", images = 1)
        val (info, job) = download("https://weibo.com/42/Nq1AbC9", index = 1)
        // With one image and one video, the photo comes first and the video second. That is why
        // the download above uses index 1 to get the video.
        assertEquals(listOf(true, false), info.medias.map { it.isPhoto })
        assertEquals(listOf(0, 1), info.medias.map { it.index })
        assertEquals("Ann", info.authorName)
        assertDone(job)
    }

    @Test fun bilibiliDashVideoAndAudioAreMerged() {
        add(Platform.BILIBILI, "BV1xx411c7mD")
        val dir = jobDir("BV1xx411c7mD")
        // The video and audio parts are separate files in the job directory, and each needs its
        // own extractor track for the merge to read.
        feedExtractor("video/avc", File(dir, "dash_video.mp4"))
        feedExtractor("audio/mp4a-latm", File(dir, "dash_audio.mp4"))
        val (info, job) = download("https://www.bilibili.com/video/BV1xx411c7mD/?p=1")
        // Checks that the parsed Bilibili video carries a best audio stream with the AAC codec
        // string.
        assertEquals("mp4a.40.2", info.videos[0].bestAudio?.codec)
        assertDone(job)
    }

    @Test fun bilibiliNavTellsLoggedInFromLoggedOut() = runBlocking {
        // Registers a session for user 7 under SESSDATA "s3cret", so the nav stub can answer for
        // that cookie.
        BilibiliStub.sessions["s3cret"] = BilibiliStub.User(7, "Ann", "年度大会员")
        val nav = BilibiliClient.fetchNav(app.okHttp, "SESSDATA=s3cret; bili_jct=x")
        assertEquals(BilibiliClient.NavProfile("7", "Ann", "年度大会员"), nav)
        // An unknown SESSDATA gets no profile, so fetchNav gives null instead of a partial
        // NavProfile.
        assertNull(BilibiliClient.fetchNav(app.okHttp, "SESSDATA=expired"))
    }

    @Test fun toutiaoAndXiguaPagesDownload() {
        add(Platform.TOUTIAO, "7301234567890123456")
        add(Platform.XIGUA, "7309876543210987654")
        assertDone(download("https://www.toutiao.com/video/7301234567890123456/").second)
        assertDone(download("https://www.ixigua.com/7309876543210987654").second)
    }

    @Test fun acfunHlsDownloads() {
        add(Platform.ACFUN, "43210", hls = true)
        val file = Stubs.post(Platform.ACFUN, "43210")!!.videos[0]
        // This is a ceiling division of the file length by 188 * 64 = 12032 bytes. For example, a
        // 30000-byte file gives (30000 + 12031) / 12032 = 3 segments.
        val segments = ((file.length() + 188 * 64 - 1) / (188 * 64)).toInt()
        // Registers one track per expected segment file, named seg_00000.ts, seg_00001.ts and so
        // on, under the job's video folder.
        feedExtractor("video/avc", *Array(segments) { File(jobDir("43210"), "video/seg_%05d.ts".format(it)) })
        assertDone(download("https://www.acfun.cn/v/ac43210").second)
    }

    @Test fun pinterestVideoAndPhotoPinsDownload() {
        add(Platform.PINTEREST, "1234567890")
        add(Platform.PINTEREST, "1234567891", videos = 0, images = 2)
        assertDone(download("https://www.pinterest.com/pin/1234567890/").second)
        // The photo pin is reached through its pin.it short link, so resolving the short code is
        // part of the test. Index 1 is that pin's second image.
        val (info, job) = download("https://pin.it/${Stubs.shortCode("1234567891")}", index = 1)
        assertEquals(listOf(0, 1), info.photos.map { it.index })
        assertDone(job)
    }

    @Test fun haokanDownloads() {
        add(Platform.HAIKAN, "9876543210")
        assertDone(download("https://haokan.baidu.com/v?vid=9876543210").second)
    }

    @Test fun unknownPostsShowTheNotFoundMessage() = runBlocking {
        // Marking the Bilibili prompt as already shown today lets the Bilibili link be parsed at
        // once, instead of being held behind the login prompt.
        BilibiliPromptPrefs.markPromptedToday()
        for (link in listOf(
            "https://weibo.com/42/Gone1", "https://www.bilibili.com/video/BV1zz411c7zz", "https://www.toutiao.com/video/7300000000000000000/",
            "https://www.ixigua.com/7300000000000000000", "https://www.acfun.cn/v/ac1", "https://www.pinterest.com/pin/1/",
            "https://haokan.baidu.com/v?vid=1",
        )) {
            // A new view model is created for each link, so one link's error cannot stand in for
            // the next.
            val vm = HomeViewModel(repo).apply { submit(link) }
            // The link is the assertion message, so a failure names the platform that did not show
            // the not-found text. The 30 second timeout bounds each parse.
            assertEquals(link, app.getString(R.string.error_not_found), withTimeout(30_000) { vm.parseError.first { it != null } })
        }
    }
}
