/*
 * Hosts the X web login, the twin of BilibiliLoginWebActivity: a top bar with a done button over a
 * WebView on LoginManager.loginUrl. After each finished page, and on done, a cookie jar holding an
 * auth_token is saved through LoginManager.captureAndSave and the screen closes.
 */
package com.valbero.app.ui.login

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.ComponentActivity

import com.valbero.app.R
import com.valbero.app.ValbeRoApp
import com.valbero.app.data.LoginManager
import com.valbero.app.util.LocaleManager

import kotlin.math.roundToInt

/**
 * Built from plain views: a top bar, a thin progress bar and a WebView stacked vertically.
 */
class LoginWebActivity : ComponentActivity() {

    private lateinit var loginManager: LoginManager
    private lateinit var webView: WebView

    /**
     * Wrapping the base context means every string looked up here follows the locale LocaleManager
     * applies.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.applyToContext(newBase))
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        loginManager = LoginManager(
            context = ValbeRoApp.instance,
            loginStore = ValbeRoApp.instance.loginStore
        )
        val density = resources.displayMetrics.density
        // Rounds density-scaled pixels. At density 2.75, 14.dp() is 38.5, which rounds to 39.
        fun Int.dp(): Int = (this * density).roundToInt()

        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(Color.BLACK)

        val topBar = LinearLayout(this)
        topBar.orientation = LinearLayout.HORIZONTAL
        topBar.gravity = Gravity.CENTER_VERTICAL
        topBar.setPadding(14.dp(), 12.dp(), 8.dp(), 12.dp())

        val title = TextView(this)
        title.text = getString(R.string.login_web_title)
        title.setTextColor(Color.WHITE)
        title.textSize = 18f
        title.typeface = Typeface.DEFAULT_BOLD
        // Zero width with weight 1 lets the title fill the space left over and pushes the done
        // button to the right edge.
        topBar.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        val doneButton = TextView(this)
        doneButton.text = getString(R.string.login_web_done)
        doneButton.setTextColor(Color.rgb(0x1D, 0x9B, 0xF0))
        doneButton.textSize = 16f
        doneButton.setPadding(10.dp(), 6.dp(), 10.dp(), 6.dp())
        // With no cookie yet the screen stays open and the title says so.
        doneButton.setOnClickListener {
            if (loginManager.hasAuthCookie()) {
                loginManager.captureAndSave()
                finish()
            } else {
                title.text = getString(R.string.login_web_not_detected)
            }
        }
        topBar.addView(doneButton)
        root.addView(topBar, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        // Hidden at the first finished page and never shown again.
        val progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal)
        root.addView(progress, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3.dp()))

        // JavaScript and DOM storage are on. Cookies, third-party ones included, are stored in the
        // process-wide CookieManager.
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            val cm = CookieManager.getInstance()
            cm.setAcceptCookie(true)
            cm.setAcceptThirdPartyCookies(this, true)
            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    progress.visibility = View.GONE
                    // Runs after every page, redirects included, until the jar holds an auth_token.
                    if (loginManager.hasAuthCookie() && loginManager.captureAndSave()) finish()
                }
            }
            // The client is set before the first load, so the first page's finish reaches
            // onPageFinished.
            loadUrl(loginManager.loginUrl())
        }
        // Height 0 with weight 1 gives the WebView all the space below the bars.
        root.addView(webView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(root)
    }

    @Suppress("DEPRECATION")
    @SuppressLint("GestureBackNavigation")
    override fun onBackPressed() {
        // Back steps through the WebView's history first, and leaves the screen only when there is
        // none.
        if (webView.canGoBack()) webView.goBack() else super.onBackPressed()
    }

    override fun onDestroy() {
        // The WebView is destroyed before the activity's own teardown.
        webView.destroy()
        super.onDestroy()
    }
}
