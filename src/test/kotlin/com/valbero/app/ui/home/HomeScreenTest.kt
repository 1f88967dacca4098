package com.valbero.app.ui.home

import android.content.ClipData
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import androidx.activity.ComponentActivity
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.valbero.app.R
import com.valbero.app.data.Platform
import com.valbero.stubs.StubMedia
import com.valbero.stubs.StubPost
import com.valbero.stubs.Stubs
import com.valbero.stubs.TestEnv
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HomeScreenTest {
    // The stubs and the test activity (which no manifest of the app declares) come before the activity starts.
    @get:Rule(order = 0) val env = object : ExternalResource() {
        override fun before() {
            TestEnv.setUp()
            shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
        }
    }
    /**
     * Runs after env, so the activity it launches finds both the stubs and the registered
     * component.
     */
    @get:Rule(order = 1) val compose = createAndroidComposeRule<ComponentActivity>()
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    private fun s(id: Int) = ctx.getString(id)
    /**
     * Passed to HomeScreen as its second argument. Setting it to 1 in the clipboard test is what
     * makes the screen read the clipboard and offer the link.
     */
    private val tick = mutableIntStateOf(0)

    private fun show(pending: String? = null, consumed: () -> Unit = {}) =
        compose.setContent { HomeScreen(pending, tick.intValue, consumed, {}, {}, {}) }

    /**
     * Registers an X post whose text is "post <id>" and returns its link, so a test can both parse
     * it and wait for its text.
     */
    private fun xPost(id: String, kb: Int = 40, hls: Boolean = false, login: Boolean = false) = Stubs.addPost(
        StubPost(Platform.X, id, text = "post $id", videos = listOf(StubMedia.video("v$id", kb)), hls = hls, requiresLogin = login),
    ).let { "https://x.com/author/status/$id" }

    private fun parse(link: String) {
        // The field is cleared first, so a second parse replaces the earlier link instead of
        // appending to it.
        compose.onNode(hasSetTextAction()).apply { performTextClearance(); performTextInput(link) }
        compose.onNodeWithText(s(R.string.paste_action_parse)).performClick()
    }

    private fun waitText(text: String, substring: Boolean = false, present: Boolean = true) {
        val end = System.currentTimeMillis() + 20_000
        // Loops until the presence of matching nodes equals present. With substring set, text can
        // be a fragment such as "%".
        while (compose.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() != present) {
            // Gives up after 20 seconds and names the text and the expected presence in the error.
            if (System.currentTimeMillis() > end) throw AssertionError("waiting for '$text' present=$present")
            // When the clock is not advancing by itself, each round moves it one frame, so pending
            // recompositions still happen.
            if (!compose.mainClock.autoAdvance) compose.mainClock.advanceTimeByFrame()
            Thread.sleep(10)
        }
    }

    /**
     * Asserts that no node has the text at all, not merely that it is hidden.
     */
    private fun gone(text: String) = compose.onAllNodesWithText(text).assertCountEquals(0)

    @Test fun parsesXLinkAndSavesItsMedia() {
        show()
        parse(xPost("100"))
        waitText("post 100")
        // Waits for the saved mark after the post text, because saving happens once the download
        // ends.
        waitText(s(R.string.saved_check))
    }

    @Test fun blankInputIsIgnoredAndUnsupportedLinkShowsError() {
        show()
        // With the field empty, Parse does nothing: the empty state stays and no error is shown.
        compose.onNodeWithText(s(R.string.paste_action_parse)).performClick()
        compose.onNodeWithText(s(R.string.empty_title)).assertExists()
        gone(s(R.string.error_no_tweet_id))
        parse("https://example.com/nothing/here")
        // A link with no supported post id shows the no-tweet-id error.
        waitText(s(R.string.error_no_tweet_id))
    }

    @Test fun pendingUrlIsParsedAndConsumed() {
        var consumed = false
        // A pending link is parsed without typing, and the consumed callback must fire so the link
        // is not handled twice.
        show(xPost("200")) { consumed = true }
        waitText("post 200")
        assertTrue(consumed)
    }

    @Test fun pauseResumeCancelRetryAndDeleteFromTheCard() {
        show()
        // A 3000 KB HLS video keeps the download running long enough to pause and cancel it part
        // way through.
        parse(xPost("300", kb = 3000, hls = true))
        // A running download's progress bar asks for frames without end: the clock is stepped by hand.
        compose.mainClock.autoAdvance = false
        val thumb = compose.onNodeWithContentDescription(s(R.string.video))
        // A "%" in any text means progress is shown, so the download is running.
        waitText("%", substring = true)
        // Tapping the thumbnail of a running download pauses it, and a second tap resumes it.
        thumb.performClick()
        waitText(s(R.string.paused_tap_thumbnail))
        thumb.performClick()
        waitText(s(R.string.paused_tap_thumbnail), present = false)
        compose.onNodeWithContentDescription(s(R.string.action_cancel)).performClick()
        waitText(s(R.string.err_cancelled))
        // Retry and Delete come once the cancelled run has stopped.
        waitText(s(R.string.action_retry))
        compose.onNodeWithText(s(R.string.action_retry)).performClick()
        // After Retry the cancelled message goes away, and the second cancel below stops that new
        // run.
        waitText(s(R.string.err_cancelled), present = false)
        compose.onNodeWithContentDescription(s(R.string.action_cancel)).performClick()
        waitText(s(R.string.err_cancelled))
        waitText(s(R.string.action_retry))
        compose.onNodeWithContentDescription(s(R.string.action_delete)).performClick()
        // Deleting the card brings back the empty Home state, which shows the best-quality note.
        waitText(s(R.string.best_quality_note))
    }

    @Test fun alreadyDownloadedLinkBringsRedownloadDialog() {
        show()
        val link = xPost("400")
        parse(link)
        waitText(s(R.string.saved_check))
        // Parsing a link already saved brings the already-downloaded dialog, instead of starting a
        // second download.
        parse(link)
        waitText(s(R.string.downloaded_check))
        // Cancel in that dialog only dismisses it.
        compose.onNodeWithText(s(R.string.action_cancel)).performClick()
        gone(s(R.string.downloaded_check))
    }

    @Test fun xPostNeedingLoginBringsLoginDialog() {
        show()
        parse(xPost("500", login = true))
        waitText(s(R.string.login_required_title))
    }

    @Test fun bilibiliPromptShowsOnceADay() {
        show()
        // This first Bilibili link of the day brings the login prompt, and the link is held until
        // the prompt is answered.
        parse("https://www.bilibili.com/video/BV1xx411c7mD")
        waitText(s(R.string.bilibili_login_prompt_title))
        compose.onNodeWithText(s(R.string.bilibili_login_prompt_not_now)).performClick()
        // The held link is parsed now (no such post); the next link is typed once that parse has ended.
        waitText(s(R.string.error_not_found))
        parse("https://www.bilibili.com/video/BV1yy411c7mE")
        // Waits for the screen to settle, so a prompt for the second link would already be shown
        // before it is checked.
        compose.waitForIdle()
        // The prompt does not come back the same day.
        gone(s(R.string.bilibili_login_prompt_title))
    }

    @Test fun clipboardOfferDownloadsOnConfirm() {
        show()
        val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        // The clipboard holds a link to a registered post, so confirming the offer leads to a real
        // parse and save.
        cm.setPrimaryClip(ClipData.newPlainText("link", xPost("600")))
        tick.intValue = 1
        waitText(s(R.string.clipboard_prompt_title))
        compose.onNodeWithText(s(R.string.action_download)).performClick()
        waitText("post 600")
        waitText(s(R.string.saved_check))
    }
}
