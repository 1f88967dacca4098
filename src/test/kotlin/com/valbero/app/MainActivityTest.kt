package com.valbero.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valbero.app.data.Platform
import com.valbero.app.util.Analytics
import com.valbero.stubs.StubMedia
import com.valbero.stubs.StubPost
import com.valbero.stubs.Stubs
import com.valbero.stubs.TestEnv
import com.valbero.app.share.ShareActions
import com.valbero.app.share.ShareCopy
import com.valbero.app.ui.player.PlayerActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    private fun s(id: Int) = ctx.getString(id)
    private fun shown(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    @Before fun setUp() = TestEnv.setUp()

    @Test fun tabsShowTheirScreens() {
        Analytics.grant()
        ActivityScenario.launch(MainActivity::class.java).use {
            listOf(R.string.tab_home, R.string.tab_downloads, R.string.tab_login, R.string.tab_settings)
                .forEach { compose.onNodeWithText(s(it)).assertIsDisplayed() }
            compose.onNodeWithText(s(R.string.home_header_subtitle)).assertIsDisplayed()
            mapOf(R.string.tab_downloads to R.string.downloads_empty_title, R.string.tab_login to R.string.x_account,
                R.string.tab_settings to R.string.settings_general_section, R.string.tab_home to R.string.home_header_subtitle)
                .forEach { (tab, screen) ->
                    compose.onNodeWithText(s(tab)).performClick()
                    compose.onNodeWithText(s(screen)).assertIsDisplayed()
                }
        }
    }

    @Test fun sharedXLinkIsParsedAndDownloadedOnHome() {
        Analytics.grant()
        Stubs.addPost(StubPost(Platform.X, "1790000000000000001", text = "Shared clip", videos = listOf(StubMedia.video("clip.mp4"))))
        val intent = Intent(ctx, MainActivity::class.java).setAction(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "look https://x.com/author/status/1790000000000000001")
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        compose.waitUntil(30_000) { shown("Shared clip") && shown(s(R.string.saved_check)) }
        compose.waitForIdle()
        // The finished video plays: its thumbnail hands the saved Uri to PlayerActivity.
        compose.onNodeWithContentDescription(s(R.string.video)).performSemanticsAction(SemanticsActions.OnClick)
        val play = generateSequence { shadowOf(ValbeRoApp.instance).nextStartedActivity }
            .first { it.component?.className == PlayerActivity::class.java.name }
        assertEquals(ValbeRoApp.instance.repository.jobs.value.single().outputUri, play.data)
        controller.pause().stop().destroy()
    }

    @Test fun linkOpenedWhileOnAnotherTabGoesToHome() {
        Analytics.grant()
        Stubs.addPost(StubPost(Platform.X, "1790000000000000002", text = "Opened clip", videos = listOf(StubMedia.video("o.mp4"))))
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText(s(R.string.tab_settings)).performClick()
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://x.com/author/status/1790000000000000002")))
        compose.waitUntil(30_000) { shown("Opened clip") }
        compose.onNodeWithText(s(R.string.home_header_subtitle)).assertIsDisplayed()
        controller.pause().stop().destroy()
    }

    @Test fun clipboardLinkIsOfferedOnResume() {
        Analytics.grant()
        Stubs.addPost(StubPost(Platform.X, "1790000000000000003", text = "Copied clip", videos = listOf(StubMedia.video("c.mp4"))))
        ctx.getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("", "https://x.com/author/status/1790000000000000003"))
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitUntil(30_000) { shown(s(R.string.clipboard_prompt_title)) }
        }
    }

    @Test fun shareSheetSharesCopiesAndSavesTheQrCard() {
        Analytics.grant()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Each opening of the sheet shows a share text; that text is what is copied or sent.
        fun open(): String {
            compose.onNodeWithContentDescription(s(R.string.share_app)).performClick()
            return compose.onNode(hasText("https://", substring = true)).fetchSemanticsNode()
                .config[SemanticsProperties.Text].single().text
        }
        val copyText = open(); compose.onNodeWithText(s(R.string.share_action_copy)).performClick()
        assertEquals(copyText, ctx.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString())
        assertEquals(s(R.string.share_copied_toast), ShadowToast.getTextOfLatestToast())
        val sendText = open(); compose.onNodeWithText(s(R.string.share_action_direct)).performClick()
        val sent = shadowOf(controller.get()).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(sendText, sent.getStringExtra(Intent.EXTRA_TEXT))
        // The QR card is drawn and saved into the gallery, as its sheet button does.
        assertEquals(null, kotlinx.coroutines.runBlocking { ShareActions.saveQrCard(controller.get(), ShareCopy.next()) })
        ctx.contentResolver.query(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, null, null, null)!!
            .use { assertEquals(1, it.count) }
        controller.pause().stop().destroy()
    }

    @Test fun settingsSwitchesAreObeyed() {
        Analytics.grant()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText(s(R.string.tab_settings)).performClick()
        // A row's switch is the one nearest to its title.
        fun switch(title: Int) {
            val y = compose.onNodeWithText(s(title)).performScrollTo().fetchSemanticsNode().boundsInRoot.center.y
            compose.onAllNodes(isToggleable()).fetchSemanticsNodes().minBy { kotlin.math.abs(it.boundsInRoot.center.y - y) }
                .let { compose.onNode(isToggleable() and SemanticsMatcher("row") { n -> n.id == it.id }).performClick() }
        }
        listOf(R.string.settings_download_images, R.string.settings_clipboard_auto, R.string.settings_analytics).forEach(::switch)
        assertTrue(!Analytics.isGranted())
        // Clipboard detection off: a copied link is not offered on resume.
        Stubs.addPost(StubPost(Platform.X, "1790000000000000004", text = "Mixed", videos = listOf(StubMedia.video("m.mp4")),
            images = listOf(StubMedia.image("m.png"))))
        ctx.getSystemService(ClipboardManager::class.java)!!
            .setPrimaryClip(ClipData.newPlainText("", "https://x.com/author/status/1790000000000000004"))
        controller.pause().resume()
        compose.onNodeWithText(s(R.string.tab_home)).performClick()
        compose.waitForIdle()
        assertTrue(!shown(s(R.string.clipboard_prompt_title)))
        // Image downloads off: a parsed post lists its video only.
        compose.onNode(hasSetTextAction()).performTextInput("https://x.com/author/status/1790000000000000004")
        compose.onNode(hasClickAction() and hasText(s(R.string.paste_action_parse))).performClick()
        compose.waitUntil(30_000) { shown("Mixed") }
        assertTrue(!shown(s(R.string.media_photo)))
        controller.pause().stop().destroy()
    }

    @Test fun consentDialogShowsOnFirstRunOnly() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText("同意").performClick()
            compose.waitForIdle()
            assertTrue(Analytics.isGranted() && !shown("同意"))
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            assertTrue(!shown("同意"))
        }
    }
}
