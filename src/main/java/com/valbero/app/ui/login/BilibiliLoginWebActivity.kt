/*
 * Hosts a full-screen web login for the user's account and hands the resulting cookies to
 * BilibiliLoginManager, which decides whether an auth cookie exists and saves it. onCreate builds
 * the views in code, points the WebView at the manager's login URL, and sets up a page client that
 * checks for the cookie after each page load. When no cookie is found yet, the client schedules
 * preferPasswordLogin to switch the page to its password tab. The done button runs the same check
 * on demand. Back presses step through web history first, and onDestroy releases the WebView.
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
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.ComponentActivity

import com.valbero.app.R
import com.valbero.app.ValbeRoApp
import com.valbero.app.data.BilibiliLoginManager
import com.valbero.app.util.LocaleManager

import kotlin.math.roundToInt

/**
 * 内置登录页：
 * - 用 WebView 加载登录页；
 * - 显式开启第三方 Cookie；
 * - 页面加载完成后若已检测到登录 Cookie，由 [BilibiliLoginManager.captureAndSave] 保存并关闭；
 * - 用户也可以在右上角手动点「完成」触发保存。
 */
class BilibiliLoginWebActivity : ComponentActivity() {

    private lateinit var loginManager: BilibiliLoginManager
    private lateinit var webView: WebView
    private lateinit var progress: ProgressBar

    /**
     * Wraps the base context so resources resolved later, such as the title and button strings
     * from getString, come from the context LocaleManager returns.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.applyToContext(newBase))
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Built from the application-wide instance rather than this activity, so the manager and
        // its store do not keep a reference to the screen.
        loginManager = BilibiliLoginManager(
            context = ValbeRoApp.instance,
            loginStore = ValbeRoApp.instance.bilibiliLoginStore
        )

        val density = resources.displayMetrics.density
        // Converts dp to pixels and rounds to the nearest pixel; at density 2.75, 14.dp() gives
        // 38.5, which rounds to 39.
        fun Int.dp(): Int = (this * density).roundToInt()

        // ---- 顶栏 ----
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.setBackgroundColor(Color.rgb(0x18, 0x1A, 0x20))

        val topBar = LinearLayout(this)
        topBar.orientation = LinearLayout.HORIZONTAL
        topBar.gravity = Gravity.CENTER_VERTICAL
        topBar.setPadding(14.dp(), 12.dp(), 8.dp(), 12.dp())
        topBar.setBackgroundColor(Color.rgb(0x18, 0x1A, 0x20))

        val title = TextView(this)
        title.text = getString(R.string.bilibili_login_web_title)
        title.setTextColor(Color.WHITE)
        title.textSize = 18f
        title.typeface = Typeface.DEFAULT_BOLD
        // Width 0 with weight 1 lets the title take all space the done button leaves over, which
        // pushes the button to the right edge.
        topBar.addView(title, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))

        val doneButton = TextView(this)
        doneButton.text = getString(R.string.bilibili_login_web_done)
        doneButton.setTextColor(Color.rgb(0xFB, 0x72, 0x99))
        doneButton.textSize = 16f
        doneButton.setPadding(10.dp(), 6.dp(), 10.dp(), 6.dp())
        // A manual save path for when the automatic check on page load has not closed the screen.
        // The activity closes once captureAndSave has saved the login, as the page-load check
        // does; with no cookie it stays open and the title switches to the not-detected message,
        // which remains until the next click.
        doneButton.setOnClickListener {
            if (loginManager.hasAuthCookie()) {
                if (loginManager.captureAndSave()) finish()
            } else {
                title.text = getString(R.string.bilibili_login_web_not_detected)
            }
        }
        topBar.addView(doneButton, LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
        ))
        root.addView(topBar, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
        ))

        // ---- 进度条 ----
        progress = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            visibility = View.VISIBLE
        }
        root.addView(progress, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 3.dp()
        ))

        // ---- WebView ----
        val container = FrameLayout(this)
        webView = WebView(this).apply {
            settings.javaScriptEnabled = true
            settings.domStorageEnabled = true
            settings.setSupportMultipleWindows(false)
            settings.javaScriptCanOpenWindowsAutomatically = true
            // Sends a desktop browser user agent, so the site serves the pages it would serve to a
            // desktop browser.
            settings.userAgentString =
                "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 " +
                    "(KHTML, like Gecko) Chrome/123.0.0.0 Safari/537.36"

            // 开启第三方 Cookie
            val cm = CookieManager.getInstance()
            // setAcceptCookie applies to the shared CookieManager, while the third-party setting
            // is per WebView; `this` inside apply is the WebView.
            cm.setAcceptCookie(true)
            cm.setAcceptThirdPartyCookies(this, true)

            webViewClient = object : WebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    // Runs on every finished page, including redirects, so the check below repeats
                    // after each navigation.
                    this@BilibiliLoginWebActivity.progress.visibility = View.GONE
                    if (loginManager.hasAuthCookie()) {
                        // Closes only when saving reports success; either way it returns early, so
                        // the password-tab click is skipped once an auth cookie exists.
                        if (loginManager.captureAndSave()) {
                            finish()
                        }
                        return
                    }
                    // Delayed 1,200 ms after the load event so that elements the page's scripts
                    // add after loading can be found.
                    view?.postDelayed({ preferPasswordLogin() }, 1_200)
                }
            }
            loadUrl(loginManager.loginUrl())
        }
        container.addView(webView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
        ))
        root.addView(container, LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f
        ))

        setContentView(root)
    }

    // 尝试在页面中找到并点击「密码登录」标签（只点一次）
    private fun preferPasswordLogin() {
        // The script's window flag stops repeat clicks within one page, but a new document starts
        // without it. Text is compared with whitespace removed and skipped above 24 characters. It
        // matches a label exactly, or as a prefix with at most 4 extra characters. For example,
        // "Password login" becomes "Passwordlogin" (13 characters), so texts up to 17 characters
        // that start with it match. Only elements with a non-null offsetParent are clicked.
        webView.evaluateJavascript(
            """
            (function(){
              if (window.__valberoPwdTab) return;
              var labels = ['密码登录','密碼登入','Password login','Password Login','パスワードでログイン'];
              var nodes = document.querySelectorAll('a,button,div,span,p');
              for (var i = 0; i < nodes.length; i++) {
                var el = nodes[i];
                var t = (el.textContent || '').replace(/\s+/g, '').trim();
                if (!t || t.length > 24) continue;
                for (var j = 0; j < labels.length; j++) {
                  var l = labels[j].replace(/\s+/g, '');
                  if (t === l || (t.indexOf(l) === 0 && t.length <= l.length + 4)) {
                    if (el.offsetParent !== null) {
                      window.__valberoPwdTab = 1;
                      el.click();
                      return;
                    }
                  }
                }
              }
            })();
            """.trimIndent(),
            null
        )
    }

    @Suppress("DEPRECATION")
    @SuppressLint("GestureBackNavigation")
    override fun onBackPressed() {
        // Steps back through the login pages before leaving the screen.
        if (webView.canGoBack()) {
            webView.goBack()
        } else {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Destroyed before super.onDestroy; webView is always assigned in onCreate, so this
        // lateinit access is initialized.
        webView.destroy()
        super.onDestroy()
    }
}
