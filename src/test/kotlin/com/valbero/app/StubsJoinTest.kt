/*
 * Registers posts with the stub servers and parses their links through the app's own repository,
 * then checks the fields it extracts. One post is refused with HTTP 403 until a login is saved in
 * the login store, and after that the same link parses. The steps must run in this order inside
 * one runBlocking, because the later parse depends on the saved login.
 */
package com.valbero.app

import com.valbero.app.data.Platform
import com.valbero.app.data.XApiClient
import com.valbero.stubs.StubMedia
import com.valbero.stubs.StubPost
import com.valbero.stubs.Stubs
import com.valbero.stubs.TestEnv
import com.valbero.stubs.XStub
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The repository parses posts from the stand-in servers, over TLS, as the app reaches the real ones. */
@RunWith(RobolectricTestRunner::class)
class StubsJoinTest {
    @Before fun setUp() = TestEnv.setUp()

    @Test fun parsesXAndBlueskyPosts() = runBlocking {
        val repo = ValbeRoApp.instance.repository
        Stubs.addPost(StubPost(Platform.X, "1790000000000000001", "Ann", "ann", text = "hello", videos = listOf(StubMedia.video("x.mp4"))))
        val x = repo.parseLink("https://x.com/ann/status/1790000000000000001")
        assertEquals(listOf("ann", "hello"), listOf(x.screenName, x.text))
        assertTrue(x.videos.single().bestMp4!!.url.endsWith("/media/x/1790000000000000001/v0.mp4"))

        // A post that needs a session: refused with 403 until the user is logged in.
        Stubs.addPost(StubPost(Platform.X, "1790000000000000002", videos = listOf(StubMedia.video("y.ts")), hls = true, requiresLogin = true))
        // runCatching keeps the failure so its status code can be checked; any exception other
        // than ApiException fails the test at the cast.
        val refused = runCatching { repo.parseLink("https://x.com/a/status/1790000000000000002") }.exceptionOrNull()
        assertEquals(403, (refused as XApiClient.ApiException).code)
        // After this save, the same link that was refused just above parses.
        ValbeRoApp.instance.loginStore.save(XStub.login(), "c0")
        assertTrue(repo.parseLink("https://x.com/a/status/1790000000000000002").videos.single().hasM3U8)

        Stubs.addPost(StubPost(Platform.BLUESKY, "3kxyz", "Bob", "bob.bsky.social", text = "sky", videos = listOf(StubMedia.video("b.ts"))))
        val b = repo.parseLink("https://bsky.app/profile/bob.bsky.social/post/3kxyz")
        assertEquals(listOf(Platform.BLUESKY, "Bob", "sky"), listOf(b.platform, b.authorName, b.text))
        assertTrue(b.videos.single().m3u8!!.url.endsWith("/master.m3u8"))
    }
}
