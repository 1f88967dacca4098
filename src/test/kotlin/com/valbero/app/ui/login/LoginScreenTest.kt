/*
 * Tests the X and Bilibili login screens, each hosted in a newly built ComponentActivity. Pasted
 * cookie strings go in through the text field and its IME action. For web login, the test sets
 * cookies in CookieManager and then lets the started login activity finish its page with
 * finishPage. The tests check the session held by the app's login stores and what the screen shows
 * before and after logout.
 */
package com.valbero.app.ui.login

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performImeAction
import androidx.compose.ui.test.performTextReplacement
import androidx.core.view.children
import com.valbero.app.R
import com.valbero.app.ValbeRoApp
import com.valbero.stubs.BilibiliStub
import com.valbero.stubs.TestEnv
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LoginScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val app get() = ValbeRoApp.instance
    /**
     * Each call builds and sets up a new activity, so every test gets its own screen.
     */
    private fun show(screen: @Composable () -> Unit) =
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent(content = screen)
    private fun text(id: Int) = compose.onNodeWithText(app.getString(id))
    /**
     * Replacing the text, instead of appending, lets one test submit several cookie strings in a
     * row. The IME action is what submits.
     */
    private fun import(raw: String) = compose.onNode(hasSetTextAction()).run { performTextReplacement(raw); performImeAction() }

    @Test fun importedCookieLogsInAndLogoutClears() {
        show { LoginScreen() }
        import("auth_token=tok1; ct0=csrf")
        text(R.string.logged_in_x).assertExists()
        text(R.string.import_success).assertExists()
        // ct0 is read from the imported cookie string into the session.
        assertEquals("csrf", app.loginStore.session.value?.ct0)
        text(R.string.logout).performClick()
        // Logout clears the stored session, not only the screen.
        assertNull(app.loginStore.session.value)
        text(R.string.open_login_page).assertExists()
    }

    @Test fun emptyOrMalformedCookieShowsItsMessage() {
        show { LoginScreen() }
        import(" ")
        text(R.string.import_empty).assertExists()
        import("ct0=csrf; lang=en")
        // This cookie has ct0 but no auth_token, unlike the accepted one above, so the import
        // fails and no session is stored.
        text(R.string.import_failed).assertExists()
        assertNull(app.loginStore.session.value)
    }

    @Test fun webLoginCapturesTheCookieJar() {
        show { LoginScreen() }
        text(R.string.open_login_page).performClick()
        // The cookie is set before the page finishes, because capture happens in the page-finished
        // callback.
        CookieManager.getInstance().setCookie("https://x.com", "auth_token=web1")
        // Once the cookie is captured, the login activity finishes itself.
        assertTrue(finishPage<LoginWebActivity>().isFinishing)
        assertEquals("web1", app.loginStore.session.value?.authToken)
        text(R.string.logged_in_x).assertExists()
    }

    @Test fun bilibiliLoginShowsTheNavProfileAndLogsOut() {
        TestEnv.setUp()
        // The stub answers the nav call for SESSDATA "sess1" with this user, whose name and VIP
        // label the screen must show.
        BilibiliStub.sessions["sess1"] = BilibiliStub.User(42, "Bili Tester", "Annual VIP")
        show { BilibiliLoginScreen() }
        text(R.string.bilibili_open_login_page).performClick()
        CookieManager.getInstance().setCookie("https://www.bilibili.com", "SESSDATA=sess1; DedeUserID=42")
        finishPage<BilibiliLoginWebActivity>()
        // The profile comes from a network call after capture, so the test waits up to 20 seconds
        // for a user name in the session.
        compose.waitUntil(20_000) { app.bilibiliLoginStore.session.value?.userName != null }
        compose.onNodeWithText("Bili Tester").assertExists()
        compose.onNodeWithText("Annual VIP").assertExists()
        text(R.string.logout).performClick()
        assertNull(app.bilibiliLoginStore.session.value)
        text(R.string.bilibili_open_login_page).assertExists()
    }

    /** Starts the web login the screen asked for and lets its page finish loading. */
    private inline fun <reified A : Activity> finishPage(): A {
        // Takes the activity that the login screen started and checks that it is the expected
        // login activity class.
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(A::class.java.name, intent.component?.className)
        val activity = Robolectric.buildActivity(A::class.java, intent).setup().get()
        val web = activity.window.decorView.webView()!!
        // The shadow WebView loads nothing, so the client's onPageFinished is called by hand with
        // the view's current URL.
        shadowOf(web).webViewClient.onPageFinished(web, web.url)
        return activity
    }

    /**
     * Searches the view tree depth first and returns the first WebView found, or null if there is
     * none.
     */
    private fun View.webView(): WebView? = this as? WebView ?: (this as? ViewGroup)?.children?.firstNotNullOfOrNull { it.webView() }
}
