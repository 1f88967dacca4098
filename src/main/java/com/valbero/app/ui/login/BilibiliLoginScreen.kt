/*
 * The Bilibili account page, the same shape as LoginScreen. Logged out it opens
 * BilibiliLoginWebActivity; logged in (BilibiliLoginStore.session) it shows the stored name and VIP
 * label, refreshes them through BilibiliLoginManager.refreshProfile and logs out.
 */
package com.valbero.app.ui.login

import android.content.Intent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import com.valbero.app.R
import com.valbero.app.ValbeRoApp
import com.valbero.app.data.BilibiliLoginManager

@Composable
fun BilibiliLoginScreen() {
    val context = LocalContext.current
    val app = ValbeRoApp.instance
    val manager = remember { BilibiliLoginManager(context = app, loginStore = app.bilibiliLoginStore) }
    val session by app.bilibiliLoginStore.session.collectAsState()
    val cookieHeader = session?.cookieHeader
    // Once per stored login: when the page opens logged in and after the web login saved one. A
    // failed fetch keeps the stored name.
    LaunchedEffect(cookieHeader) {
        if (cookieHeader != null) runCatching { manager.refreshProfile() }
    }

    AccountPage(R.string.bilibili_account) {
        val current = session
        if (current == null) {
            LoggedOut(
                brief = R.string.bilibili_login_use_brief,
                with = R.string.bilibili_login_with to R.string.bilibili_login_with_desc,
                without = R.string.bilibili_login_without to R.string.bilibili_login_without_desc,
                open = R.string.bilibili_open_login_page,
                returnNote = R.string.bilibili_login_return_note,
                onOpen = { context.startActivity(Intent(context, BilibiliLoginWebActivity::class.java)) },
            )
        } else {
            LoggedIn(
                title = R.string.bilibili_logged_in,
                name = current.userName,
                ready = R.string.bilibili_account_ready,
                benefits = listOf(
                    R.string.bilibili_logged_benefit_1, R.string.bilibili_logged_benefit_2,
                    R.string.bilibili_logged_benefit_3, R.string.bilibili_logged_benefit_4,
                ),
                onLogout = manager::logout,
                extra = current.vipLabel,
            )
        }
    }
}
