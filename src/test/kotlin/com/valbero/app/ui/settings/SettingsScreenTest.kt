/*
 * Tests the Settings screen: update checks, update download and install, feedback with a
 * screenshot, and theme and language switching. A RuleChain first resets the stubs, UpdateManager,
 * theme, free space and network state, and only then lets the Compose rule start the test
 * activity. Work started off the main thread is awaited by idling the main looper without stepping
 * the Compose clock, because the endless progress animation keeps Compose from going idle. The
 * theme test reads a pixel from a rendered screen to tell dark from light, and the language test
 * runs MainActivity, which applies the chosen locale.
 */
package com.valbero.app.ui.settings

import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.valbero.app.MainActivity
import com.valbero.app.R
import com.valbero.app.ui.theme.ValbeRoTheme
import com.valbero.app.util.Analytics
import com.valbero.app.util.LocaleManager
import com.valbero.app.util.ThemeManager
import com.valbero.app.util.UpdateManager
import com.valbero.stubs.StubMedia
import com.valbero.stubs.Stubs
import com.valbero.stubs.TestEnv
import java.io.File
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowStatFs

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsScreenTest {
    private val ctx get() = ApplicationProvider.getApplicationContext<Context>()
    /**
     * This rule is not annotated, because the chain below runs it inside the setup rule.
     */
    private val compose = createAndroidComposeRule<ComponentActivity>()
    @get:Rule val rules: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            TestEnv.setUp()
            shadowOf(ctx.packageManager).addActivityIfNotPresent(ComponentName(ctx, ComponentActivity::class.java))
            // A new process would start UpdateManager afresh with this Application.
            UpdateManager::class.java.getDeclaredField("prefs").apply { isAccessible = true }.set(UpdateManager, null)
            UpdateManager.init(ctx)
            UpdateManager.onInstallSuccess(ctx)
            ThemeManager.setMode(ctx, ThemeManager.MODE_SYSTEM)
            // A device has free space and a validated network (WorkManager's CONNECTED asks for that).
            ShadowStatFs.registerStats(ctx.cacheDir, 1000, 1000, 1000)
            val cm = ctx.getSystemService(ConnectivityManager::class.java)!!
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, ShadowNetworkCapabilities.newInstance().also {
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                shadowOf(it).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            })
        }
    }).around(compose)

    private fun s(id: Int, vararg args: Any) = ctx.getString(id, *args)
    /**
     * tap scrolls the node into view first, so items lower in the Settings list can be clicked.
     */
    private fun tap(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()
    // A click that starts work on other threads: a semantics click, unlike performClick, does not step the clock
    // after it, and the caller waits for that work before it does, so that no frame of the screen runs on them.
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performSemanticsAction(SemanticsActions.OnClick)
    /**
     * Matches on substrings, so a formatted message can be found from its known part.
     */
    private fun await(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()
    }
    /** Waits while [busy] holds, running the main looper but not stepping the test clock. */
    private fun awaitWhile(what: String, busy: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (busy()) {
            // Fails with "<what> did not end" once 20 seconds have passed.
            check(System.currentTimeMillis() < end) { "$what did not end" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }
    // The progress bar animates without end, so Compose is not idle until the download ends.
    private fun awaitDownloadEnd() = awaitWhile("download") { UpdateManager.state.value.phase == UpdateManager.Phase.Downloading }
    private fun checkNow() {
        // Takes the Job of UpdateManager's private coroutine scope, so the coroutines a check
        // launches can be seen as its children.
        val job = (UpdateManager::class.java.getDeclaredField("scope").apply { isAccessible = true }
            .get(UpdateManager) as CoroutineScope).coroutineContext[Job]!!
        // Children that already exist before the click, such as earlier work, are left out of the
        // wait.
        val before = job.children.toSet()
        click(s(R.string.update_check_now))
        // Returns once every child launched by the click has finished, so the check result is in
        // the state.
        awaitWhile("check") { job.children.any { it !in before && it.isActive } }
    }
    private fun openSettings() {
        // Sets the Settings screen in the app theme on the rule's activity.
        compose.activity.setContent { ValbeRoTheme { SettingsScreen() } }
        await(s(R.string.settings_title))
    }
    private fun apk(code: Int, bytes: ByteArray = ByteArray(300_000) { (it * 7).toByte() }) =
        File.createTempFile("update", ".apk").apply { writeBytes(bytes) }.also { Stubs.setUpdate(it, code, "2.$code") }

    @Test fun checkDownloadAndInstallAnUpdate() {
        openSettings()
        apk(40)
        checkNow()
        // Version code 40 is reported as up to date, while 41 below is offered as an update.
        await(s(R.string.update_up_to_date))

        val file = apk(41)
        checkNow()
        await(s(R.string.update_available_title))
        // The tab was seen before this version was known, so the Settings tab carries the badge.
        assertTrue(UpdateManager.state.value.settingsBadge)
        click(s(R.string.update_button, "2.41"))
        awaitDownloadEnd()
        // A good download ends with the install button offered.
        await(s(R.string.update_install))
        // The worker tells of the downloaded update with a notification, posted just after the state changes.
        val notifications = shadowOf(ctx.getSystemService(android.app.NotificationManager::class.java))
        compose.waitUntil(20_000) { notifications.allNotifications.isNotEmpty() }
        assertEquals(1, notifications.allNotifications.size)
        // Exactly one APK must have been saved under cache/updates, and its bytes must equal the
        // served file.
        val saved = File(ctx.cacheDir, "updates").listFiles()!!.single { it.name.endsWith(".apk") }
        assertTrue(saved.readBytes().contentEquals(file.readBytes()))

        // The device may install packages, and its parser reads this package, signed as installed, from the APK.
        shadowOf(ctx.packageManager).setCanRequestPackageInstalls(true)
        shadowOf(ctx.packageManager).setPackageArchiveInfo(saved.absolutePath,
            ctx.packageManager.getPackageInfo(ctx.packageName, PackageManager.GET_SIGNATURES))
        tap(s(R.string.update_install))
        // Tapping install opens exactly one package installer session.
        assertEquals(1, ctx.packageManager.packageInstaller.allSessions.size)
    }

    @Test fun badChecksumFailsAndDownloadCanBeRetried() {
        openSettings()
        val file = apk(41)
        val good = file.readBytes()
        checkNow()
        await(s(R.string.update_available_title))
        file.writeBytes(good.reversedArray()) // same size, other bytes than the manifest's SHA-256
        click(s(R.string.update_button, "2.41"))
        awaitDownloadEnd()
        // The failure message names the checksum as the cause.
        await(s(R.string.update_failed, "checksum"))

        // Serving the right bytes again lets the same update button retry and reach install.
        file.writeBytes(good)
        click(s(R.string.update_button, "2.41"))
        awaitDownloadEnd()
        await(s(R.string.update_install))
    }

    @Test fun feedbackChecksTextAndSendsScreenshot() {
        openSettings()
        tap(s(R.string.settings_feedback))
        // The padded single letter is too short, so submitting it sends nothing.
        compose.onNode(hasSetTextAction()).performTextInput(" a ")
        tap(s(R.string.feedback_submit))
        await(s(R.string.feedback_error_content_short))
        assertTrue(Stubs.feedback.isEmpty())

        // The text is appended to " a ", giving " a bc works", which is sent trimmed as "a bc
        // works".
        compose.onNode(hasSetTextAction()).performTextInput("bc works")
        tap(s(R.string.feedback_add_screenshot))
        val activity = shadowOf(compose.activity)
        // The screenshot picker was started for a result, and the image Uri is delivered back
        // through that same request.
        val pick = activity.nextStartedActivityForResult
        val shot = Uri.fromFile(StubMedia.image("shot.png"))
        activity.receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(shot))
        tap(s(R.string.feedback_submit))
        await(s(R.string.feedback_success))

        val sent = Stubs.feedback.single()
        assertEquals("a bc works", sent.text)
        assertEquals(1, sent.images.size)
        await(s(R.string.feedback_success_id, sent.id))
    }

    private fun darkBackground(): Boolean {
        compose.waitForIdle()
        val v = compose.activity.window.decorView
        // Draws the whole decor view into a bitmap of the window's size, so the real background
        // color can be read.
        val b = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888).also { v.draw(Canvas(it)) }
        // Samples the pixel 2 px from the left edge at half height and counts luminance under 0.5
        // as dark.
        return android.graphics.Color.luminance(b.getPixel(2, v.height / 2)) < 0.5f
    }

    @Test fun themeAndLanguageChangeWhatIsShown() {
        openSettings()
        assertFalse(darkBackground())
        tap(s(R.string.settings_theme))
        tap(s(R.string.theme_mode_dark))
        assertTrue(darkBackground())

        // The language is applied by MainActivity, which the choice recreates.
        compose.activity.setContent {}
        Analytics.grant()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(s(R.string.tab_settings)).performClick()
            tap(s(R.string.settings_language))
            tap(s(R.string.language_zh))
            // The Home tab label in Chinese shows up once the recreated activity applies the
            // choice.
            await(zh(R.string.tab_home))
            assertEquals("zh", LocaleManager.applyToContext(ctx).resources.configuration.locales[0].language)
            // The English Home label must be gone, so the old language is not still showing
            // anywhere.
            assertTrue(compose.onAllNodesWithText(s(R.string.tab_home)).fetchSemanticsNodes().isEmpty())

            // More than one node may carry the Chinese Settings label, so the first one is
            // clicked.
            compose.onAllNodesWithText(zh(R.string.tab_settings)).onFirst().performClick()
            tap(zh(R.string.settings_language))
            tap(s(R.string.language_en))
            await(s(R.string.tab_home))
            assertTrue(compose.onAllNodesWithText(zh(R.string.tab_home)).fetchSemanticsNodes().isEmpty())
        }
    }

    /**
     * Resolves a string in a copy of the current configuration with the Chinese locale, whatever
     * language the app shows at that moment.
     */
    private fun zh(id: Int) = ctx.createConfigurationContext(
        Configuration(ctx.resources.configuration).apply { setLocale(Locale.CHINESE) }).getString(id)
}
