/*
 * Drives the Downloads screen under Robolectric against media saved through MediaSaver or
 * downloaded through the repository. The screen is hosted in a plain ComponentActivity, and a
 * DownloadsViewModel is made fresh in show. Because loading runs on IO threads, until alternates
 * idling the main looper with short sleeps until a condition holds. The tests then cover grouping
 * and ordering, paging, swipe-to-delete with confirmation, playing, and sharing.
 */
package com.valbero.app.ui.downloads

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasScrollAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import com.valbero.app.R
import com.valbero.app.ValbeRoApp
import com.valbero.app.data.DownloadPhase
import com.valbero.app.data.MediaSaver
import com.valbero.app.data.Platform
import com.valbero.stubs.StubMedia
import com.valbero.stubs.StubPost
import com.valbero.stubs.Stubs
import com.valbero.stubs.TestEnv
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DownloadsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = ValbeRoApp.instance
    /**
     * Collects every Uri the screen passes to onPlayLocalVideo, so a tap on a row can be checked
     * without starting a player.
     */
    private val played = mutableListOf<Uri>()
    private lateinit var vm: DownloadsViewModel
    /**
     * The activity is built lazily, so tests that never call show build none. tearDown still
     * touches screen, which creates the controller if a test never needed it.
     */
    private val screen by lazy { Robolectric.buildActivity(ComponentActivity::class.java) }
    private val activity get() = screen.get()

    @Before fun setUp() = TestEnv.setUp()
    @After fun tearDown() { screen.close() }

    private fun show() {
        vm = DownloadsViewModel(app)
        // The view model is assigned before setContent, so the screen and the assertions share the
        // same instance.
        screen.setup().get().setContent { DownloadsScreen(onPlayLocalVideo = { played += it }, vm = vm) }
        // show returns only once the first page has loaded. For that reason it must be called
        // after the media the test expects has been saved.
        until { vm.items.value.isNotEmpty() }
    }

    /** Lets the IO work and the main looper run until [done]. */
    private fun until(done: () -> Boolean) {
        // The loop gives up after 30 seconds and then fails through the final assertTrue, instead
        // of spinning forever.
        val deadline = System.currentTimeMillis() + 30_000
        // Idling the shadow main looper runs the posted main-thread work, and the 20 ms sleep
        // gives the IO threads time between checks.
        while (!done() && System.currentTimeMillis() < deadline) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(20) }
        // After the condition holds, the composition is also allowed to settle, so the UI reflects
        // the new state before the test inspects it.
        compose.waitForIdle()
        assertTrue(done())
    }

    private fun saveVideo(name: String): Uri = checkNotNull(MediaSaver.save(app, StubMedia.video("v.mp4"), name)) { MediaSaver.lastError!! }

    /** Parses a post from the stand-in server and downloads all its media as Home does. */
    private fun download(post: StubPost, link: String) = runBlocking {
        Stubs.addPost(post)
        val tweet = app.repository.parseLink(link, includeImages = true)
        // Every media of the post is started, as Home does, so a multi-image post produces several
        // jobs.
        tweet.medias.forEach { app.repository.startDownload(tweet, it) }
        until { app.repository.jobs.value.none { it.isActive } }
        // Every job, not only the last one, has to end Done with no error.
        app.repository.jobs.value.forEach { assertEquals(DownloadPhase.Done to null, it.phase to it.error) }
    }

    @Test fun downloadsAppearGroupedByPostNewestFirst() {
        download(StubPost(Platform.X, "1790000000000000001", handle = "ann_bee", videos = listOf(StubMedia.video("x.mp4"))),
            "https://x.com/ann_bee/status/1790000000000000001")
        Thread.sleep(1_100) // date_added counts seconds
        download(StubPost(Platform.BLUESKY, "3kqxyzabcdefg", handle = "bob.bsky.social",
            images = listOf(StubMedia.image("a.png"), StubMedia.image("b.png"))),
            "https://bsky.app/profile/bob.bsky.social/post/3kqxyzabcdefg")
        show()
        // The later Bluesky post comes first. Names join the handle and the id's last eight
        // characters: "3kqxyzabcdefg" gives "zabcdefg" and "1790000000000000001" gives "00000001".
        // Only the two-image post adds a 1-based position.
        assertEquals(
            listOf(listOf("bob.bsky.social_zabcdefg_1.png", "bob.bsky.social_zabcdefg_2.png"), listOf("ann_bee_00000001.mp4")),
            vm.items.value.map { g -> g.items.map { it.name } })
        assertEquals(Platform.BLUESKY, vm.items.value[0].platform)
        compose.onNodeWithText("ann_bee_00000001.mp4").assertExists()
    }

    @Test fun loadsSecondPageAtListEnd() {
        // Saves 21 videos, one more than the 20 that the first page holds.
        repeat(21) { saveVideo("p_%08d.mp4".format(it)) }
        show()
        assertEquals(20, vm.items.value.size)
        // Scrolling to index 20, the end of the 20-row list, is what triggers the load of the
        // second page.
        compose.onNode(hasScrollAction()).performScrollToIndex(20)
        // The second page adds the single remaining item, and hasMore then turns false.
        until { vm.items.value.size == 21 }
        assertFalse(vm.hasMore.value)
    }

    @Test fun deleteAsksThenRemovesFileAndRow() {
        val uri = saveVideo("d_12345678.mp4")
        // Reads the _data column of the saved entry to get its file on disk, so deletion can be
        // checked on the file itself.
        val file = app.contentResolver.query(uri, arrayOf("_data"), null, null, null)!!.use { it.moveToFirst(); File(it.getString(0)) }
        show()
        // Swiping the row left reveals its action icons, including delete.
        compose.onNodeWithText("d_12345678.mp4").performTouchInput { swipeLeft() }
        compose.onNodeWithContentDescription(app.getString(R.string.action_delete)).performClick()
        compose.onNodeWithText(app.getString(R.string.delete_dialog_title)).assertExists()
        // The first delete tap only opens the dialog, so the file must still be there.
        assertTrue(file.exists())
        // The dialog's confirm button has the same text as the delete action, and this tap finally
        // removes the file and the row.
        compose.onNodeWithText(app.getString(R.string.action_delete)).performClick()
        until { vm.items.value.isEmpty() }
        assertFalse(file.exists())
        // With no items left, the screen switches to its empty state.
        compose.onNodeWithText(app.getString(R.string.downloads_empty_title)).assertExists()
    }

    @Test fun shareSendsUriAndPlayHandsItOn() {
        val uri = saveVideo("s_12345678.mp4")
        show()
        // A plain tap on the row hands its Uri to onPlayLocalVideo.
        compose.onNodeWithText("s_12345678.mp4").performClick()
        assertEquals(listOf(uri), played)
        compose.onNodeWithText("s_12345678.mp4").performTouchInput { swipeLeft() }
        compose.onNodeWithContentDescription(app.getString(R.string.action_share)).performClick()
        // The started activity wraps the actual send intent in EXTRA_INTENT, so it is unwrapped
        // before its action and stream are checked.
        val send = shadowOf(activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_SEND, uri), listOf(send.action, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)))
        // The read grant flag must be set on the send intent, so the receiving app can open the
        // shared content Uri.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}
