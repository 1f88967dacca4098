/*
 * The app's one launcher activity: applies the chosen language, shows the analytics consent gate
 * and MainScreen in the app theme, and hands links shared or opened into it on to Home.
 */
package com.valbero.app

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.core.content.ContextCompat
import com.valbero.app.ui.AnalyticsConsentGate
import com.valbero.app.ui.navigation.MainScreen
import com.valbero.app.ui.player.PlayerActivity
import com.valbero.app.ui.theme.ValbeRoTheme
import com.valbero.app.util.Clipboard
import com.valbero.app.util.LocaleManager
import com.valbero.app.util.UpdateManager

class MainActivity : ComponentActivity() {

    // A link shared (ACTION_SEND) or opened (ACTION_VIEW) into the app, until Home consumes it.
    private val pendingUrl = mutableStateOf<String?>(null)
    // Grows each time the app comes to the front, so Home looks at the clipboard again.
    private val clipboardTick = mutableIntStateOf(0)

    private val notificationPermission =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) {}

    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(LocaleManager.applyToContext(newBase))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        handleIntent(intent)
        if (savedInstanceState == null) UpdateManager.onColdStart()
        if (Build.VERSION.SDK_INT >= 33 &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) notificationPermission.launch(Manifest.permission.POST_NOTIFICATIONS)
        setContent {
            ValbeRoTheme {
                AnalyticsConsentGate()
                MainScreen(
                    pendingUrl = pendingUrl.value,
                    clipboardTick = clipboardTick.intValue,
                    onPendingConsumed = { pendingUrl.value = null },
                    onPlay = ::play,
                )
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        bumpClipboard()
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) bumpClipboard()
    }

    private fun bumpClipboard() {
        if (Clipboard.isAutoDetectEnabled(this)) clipboardTick.intValue++
    }

    private fun handleIntent(intent: Intent?) {
        val link = when (intent?.action) {
            Intent.ACTION_SEND -> intent.getStringExtra(Intent.EXTRA_TEXT)
            Intent.ACTION_VIEW -> intent.dataString
            else -> null
        }
        if (!link.isNullOrBlank()) pendingUrl.value = link
    }

    private fun play(uri: Uri) {
        startActivity(Intent(this, PlayerActivity::class.java).setData(uri))
    }
}
