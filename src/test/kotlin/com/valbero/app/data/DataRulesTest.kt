/*
 * Feeds fixed inputs to the parsers, selectors and stores that the jobs depend on, and compares
 * the outputs with expected values. Only the store checks touch state: each builds a new store on
 * the same context to see what a fresh instance reads back.
 */
package com.valbero.app.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.valbero.app.data.update.UpdateManifest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the parse and download jobs rest on. */
@RunWith(RobolectricTestRunner::class)
class DataRulesTest {
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()

    @Test fun platformLinkRoutesEachPlatformsLinkForms() {
        // A null id stands for short links from which route takes no post id. The first case shows
        // that a link is found inside other text and that its query is dropped.
        val cases = mapOf(
            "look https://x.com/jack/status/20?s=1" to (Platform.X to "20"),
            "https://twitter.com/a/status/1234567890" to (Platform.X to "1234567890"),
            "https://www.douyin.com/video/7300000000000000001" to (Platform.DOUYIN to "7300000000000000001"),
            "https://v.douyin.com/AbCd/" to (Platform.DOUYIN to null),
            "https://www.tiktok.com/@me/video/7300000000000000002" to (Platform.TIKTOK to "7300000000000000002"),
            "https://weibo.com/123456/Nabc12" to (Platform.WEIBO to "Nabc12"),
            "https://www.bilibili.com/video/BV1xx411c7mD" to (Platform.BILIBILI to "BV1xx411c7mD"),
            "https://b23.tv/abc" to (Platform.BILIBILI to null),
            "https://www.xiaohongshu.com/explore/64b0c0c0000000001e00aaaa" to (Platform.XIAOHONGSHU to "64b0c0c0000000001e00aaaa"),
            "https://www.toutiao.com/video/7300000000000000003/" to (Platform.TOUTIAO to "7300000000000000003"),
            "https://www.ixigua.com/7300000000000000004" to (Platform.XIGUA to "7300000000000000004"),
            "https://www.acfun.cn/v/ac4567" to (Platform.ACFUN to "4567"),
            "https://www.pinterest.com/pin/998877/" to (Platform.PINTEREST to "998877"),
            "https://pin.it/xyz" to (Platform.PINTEREST to null),
            "https://bsky.app/profile/a.bsky.social/post/3kabc" to (Platform.BLUESKY to "3kabc"),
            "https://haokan.baidu.com/v?vid=123456" to (Platform.HAIKAN to "123456"),
        )
        // The link is the assertion message, so a failure names its case.
        for ((link, want) in cases) {
            val r = PlatformLink.route(link)
            assertEquals(link, want.first, r?.platform)
            assertEquals(link, want.second, r?.postId)
        }
        assertEquals(Platform.KUAISHOU, PlatformLink.route("https://www.kuaishou.com/short-video/3xabc")?.platform)
        // Text without a link, an unknown host, a profile without a status path and a host that
        // only ends in the platform's domain all route to null.
        for (bad in listOf("no link here", "https://example.com/v/1", "https://x.com/jack", "https://notx.com/a/status/1"))
            assertNull(bad, PlatformLink.route(bad))
    }

    @Test fun m3u8PicksLargestStreamAndResolvesRelativeUris() {
        // Relative URIs resolve against the playlist URL: v/720.m3u8 keeps the /p/ directory,
        // while /v/1080.m3u8 replaces the whole path.
        val master = M3U8Parser.parseMaster("""
            #EXTM3U
            #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="aud",URI="a/128.m3u8",BANDWIDTH=128000
            #EXT-X-MEDIA:TYPE=AUDIO,GROUP-ID="aud",URI="a/64.m3u8",BANDWIDTH=64000
            #EXT-X-STREAM-INF:BANDWIDTH=8000000,RESOLUTION=1280x720,AUDIO="aud"
            v/720.m3u8
            #EXT-X-STREAM-INF:BANDWIDTH=5000000,RESOLUTION=1920x1080,AUDIO="aud"
            /v/1080.m3u8
        """.trimIndent(), "https://video.example/p/master.m3u8")
        // The 1080 stream wins with a lower bandwidth (5 M against 8 M), so here the pick ranks
        // resolution above bandwidth.
        val best = M3U8Parser.pickBestStream(master)!!
        assertEquals("https://video.example/v/1080.m3u8", best.uri)
        // Of the two renditions in group aud, the one with BANDWIDTH 128000 is chosen over the one
        // with 64000.
        assertEquals("https://video.example/p/a/128.m3u8", M3U8Parser.pickAudioGroup(master, best.audioGroupId)!!.uri)
        val ts = M3U8Parser.parseMedia("#EXTM3U\n#EXTINF:2,\ns0.ts\n#EXTINF:2,\ns1.ts\n#EXT-X-ENDLIST", "https://h/p/m.m3u8")
        assertEquals(listOf("https://h/p/s0.ts", "https://h/p/s1.ts"), ts.segments)
        assertEquals(false, ts.isFragmentedMp4)
        val fmp4 = M3U8Parser.parseMedia("#EXTM3U\n#EXT-X-MAP:URI=\"init.mp4\"\n#EXTINF:2,\ns0.m4s", "https://h/p/m.m3u8")
        // The EXT-X-MAP URI becomes the init segment and resolves like the segment URIs; this
        // playlist also lacks EXT-X-ENDLIST.
        assertEquals("https://h/p/init.mp4", fmp4.initSegment)
    }

    @Test fun tweetVideoGivenOnlyAsTheVideoFieldIsKept() {
        val json = org.json.JSONObject("""{"video":{"poster":"https://pbs.example/v.jpg","variants":[{"type":"video/mp4","src":"https://video.example/v.mp4"}]}}""")
        // The JSON has only a top-level video object with no media list, and its one MP4 variant
        // must still come through.
        assertEquals(listOf("https://video.example/v.mp4"), TweetParser.parse("5", json).videos.map { it.variants.single().url })
    }

    @Test fun bestMp4RanksByPixelsThenBitrateAndSkipsPlaylists() {
        fun v(url: String, w: Int?, h: Int?, br: Long?, type: String = "video/mp4") = MediaVariant(br, type, url, w, h)
        val media = VideoMedia(posterUrl = null, durationMs = null, aspectRatioW = 16, aspectRatioH = 9, variants = listOf(
            v("https://m/pl.m3u8", 3840, 2160, 9_000_000, "application/x-mpegURL"),
            v("https://m/a.mp4", 1280, 720, 800_000),
            v("https://m/b.mp4", 640, 360, 2_000_000),
            v("https://m/c.mp4", 1280, 720, 1_500_000),
            v("https://m/d/1920x1080/d.mp4", null, null, null),
        ))
        // The variant with no size or bitrate wins, so its 1920x1080 must be read from the URL
        // path. It outranks 1280x720, while the 3840x2160 playlist is skipped.
        assertEquals("https://m/d/1920x1080/d.mp4", media.bestMp4!!.url)
        // Without it, the two 1280x720 variants tie on pixels and c's higher bitrate (1_500_000
        // against 800_000) wins. b has more bitrate than both but fewer pixels.
        assertEquals("https://m/c.mp4", media.copy(variants = media.variants.dropLast(1)).bestMp4!!.url)
        // One variant is a playlist, so hasM3U8 holds even though bestMp4 skips that variant.
        assertEquals(true, media.hasM3U8)
    }

    @Test fun updateManifestAcceptsOnlyTrustedCompleteManifests() {
        val sha = "a".repeat(64)
        fun json(url: String, code: Int = 41, hash: String = sha) =
            """{"versionCode":$code,"versionName":"2.2.0","apkUrl":"$url","sizeBytes":10,"sha256":"$hash"}"""
        val ok = UpdateManifest.parse(json("https://download.vendor.example/v.apk"))
        assertEquals(41, ok!!.versionCode)
        // Each of these fails on its own: plain http, another host, versionCode 0, a 3-character
        // hash, and text that is not JSON.
        assertNull(UpdateManifest.parse(json("http://download.vendor.example/v.apk")))
        assertNull(UpdateManifest.parse(json("https://evil.example/v.apk")))
        assertNull(UpdateManifest.parse(json("https://download.vendor.example/v.apk", code = 0)))
        assertNull(UpdateManifest.parse(json("https://download.vendor.example/v.apk", hash = "abc")))
        assertNull(UpdateManifest.parse("not json"))
        assertNotNull(UpdateManifest.parse(json("http://127.0.0.1/v.apk"), allowLocal = true))
    }

    @Test fun historyAndPendingStoresSurviveARestart() {
        val rec = HistoryRecord("t1_0-1", "t1", "key-a", "f.mp4", "content://media/1", "720p", 10, "done", 5)
        DownloadHistoryStore(ctx).apply { clear(); add(rec); add(rec.copy(id = "t1_0-2", downloadedAt = 6)) }
        val history = DownloadHistoryStore(ctx)
        // The second add, which shares the key key-a but has another id and downloadedAt 6, leaves
        // only that later record listed.
        assertEquals(listOf("t1_0-2"), history.all().map { it.id })
        // The job id t1_0 removes the record t1_0-2, and a fresh store then no longer counts key-a
        // as downloaded.
        history.removeByJobId("t1_0")
        assertEquals(false, DownloadHistoryStore(ctx).isDownloaded("key-a"))

        val tweet = TweetInfo("77", "Ann", "ann", "https://a/av.jpg", "Mon Jan 01 00:00:00 +0000 2024", "hi",
            videos = listOf(VideoMedia(index = 0, posterUrl = "https://a/p.jpg", durationMs = 5000, aspectRatioW = 16,
                aspectRatioH = 9, variants = listOf(MediaVariant(1000, "video/mp4", "https://a/v.mp4", 640, 360,
                    backupUrls = listOf("https://b/v.mp4"))),
                audioVariants = listOf(MediaVariant(128, "audio/mp4", "https://a/a.m4a", codec = "mp4a.40.2")))),
            photos = listOf(PhotoMedia(1, "https://a/1.jpg", 10, 20)), platform = Platform.BILIBILI)
        // The task carries nested video, backup URL, audio codec and photo fields, so the equality
        // check after reading back covers all of them.
        PendingTasksStore(ctx).apply { clear(); put(tweet, "https://www.bilibili.com/video/BV1xx411c7mD") }
        val back = PendingTasksStore(ctx).all().single()
        assertEquals(tweet, back.tweet)
        assertEquals("https://www.bilibili.com/video/BV1xx411c7mD", back.sourceUrl)
    }
}
