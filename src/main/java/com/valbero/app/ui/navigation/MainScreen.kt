/*
 * Builds the app's main shell: a Scaffold whose custom bottom bar switches among four tab routes,
 * and a NavHost that maps each route to its screen. A non-null pendingUrl first waits for the
 * navigation graph to exist and then forces the home route, so HomeScreen, which receives the same
 * pendingUrl and onPendingConsumed, can handle it. The bottom bar reads the current back stack
 * entry to highlight the active tab. It shows a dot on settings based on UpdateManager's state
 * flow.
 */
package com.valbero.app.ui.navigation

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.NavDestination.Companion.hierarchy
import com.valbero.app.R
import com.valbero.app.ui.downloads.DownloadsScreen
import com.valbero.app.ui.home.HomeScreen
import com.valbero.app.ui.login.BilibiliLoginScreen
import com.valbero.app.ui.login.LoginScreen
import com.valbero.app.ui.settings.SettingsScreen
import com.valbero.app.util.UpdateManager
import kotlinx.coroutines.delay

/**
 * pendingUrl and clipboardTick pass straight into HomeScreen, while onPlay is shared by the home
 * and downloads screens for playing local videos.
 */
@Composable
fun MainScreen(
    pendingUrl: String?,
    clipboardTick: Int,
    onPendingConsumed: () -> Unit,
    onPlay: (Uri) -> Unit,
) {
    val navController = rememberNavController()
    // Collected with lifecycle awareness, so badge updates are not gathered while the UI is below
    // the started state.
    val updateState by UpdateManager.state.collectAsStateWithLifecycle()
    // Rebuilt on each composition because labels and icons come from resources. This order is the
    // bar's left-to-right order, and each route string must match a composable() route below.
    val tabs = listOf(
        Tab("home", stringResource(R.string.tab_home), ImageVector.vectorResource(R.drawable.ic_tab_home)),
        Tab("downloads", stringResource(R.string.tab_downloads), ImageVector.vectorResource(R.drawable.ic_tab_downloads)),
        Tab("login", stringResource(R.string.tab_login), ImageVector.vectorResource(R.drawable.ic_tab_account)),
        Tab("settings", stringResource(R.string.tab_settings), ImageVector.vectorResource(R.drawable.ic_tab_settings)),
    )

    // Keyed on pendingUrl, so it reruns whenever a new link arrives, and a null value does
    // nothing. Waiting comes first because this effect can run before NavHost has set the graph,
    // and navigating then would throw.
    LaunchedEffect(pendingUrl) {
        if (pendingUrl == null) return@LaunchedEffect
        waitForGraph(navController)
        // launchSingleTop keeps a second home entry from stacking when home is already on top.
        navController.navigate("home") {
            launchSingleTop = true
            restoreState = true
        }
    }

    Scaffold(
        bottomBar = { XBottomBar(navController = navController, tabs = tabs, settingsBadge = updateState.settingsBadge) },
        containerColor = MaterialTheme.colorScheme.background,
    ) { padding ->
        NavHost(
            navController = navController,
            startDestination = "home",
            modifier = Modifier.padding(padding),
        ) {
            // Home can open either login route, and both calls use the same single-top options as
            // the bottom bar.
            composable("home") {
                HomeScreen(
                    pendingUrl = pendingUrl,
                    clipboardTick = clipboardTick,
                    onPendingConsumed = onPendingConsumed,
                    onPlayLocalVideo = onPlay,
                    onLoginClick = {
                        navController.navigate("login") {
                            launchSingleTop = true
                            restoreState = true
                        }
                    },
                    onBilibiliLoginClick = {
                        navController.navigate("login_bilibili") {
                            launchSingleTop = true
                            restoreState = true
                        }
                    },
                )
            }
            composable("downloads") { DownloadsScreen(onPlayLocalVideo = onPlay) }
            composable("login") { LoginScreen() }
            // Reachable only through HomeScreen's callback. It has no tab of its own, so the bar
            // highlights the login tab while it is shown.
            composable("login_bilibili") { BilibiliLoginScreen() }
            composable("settings") { SettingsScreen() }
        }
    }
}

// The graph is only set once NavHost has composed; poll for it before navigating.
private suspend fun waitForGraph(navController: NavHostController) {
    // At 16 ms per try, 60 tries bound the wait to roughly one second. After that the function
    // returns even if the graph never appeared.
    repeat(60) {
        val ready = try {
            // Reading the property is the readiness test, since it throws IllegalStateException
            // until a graph has been set.
            navController.graph
            true
        } catch (_: IllegalStateException) {
            false
        }
        if (ready) return
        delay(16)
    }
}

/** One bottom-bar tab: its route in the NavHost, its label and its icon. */
private data class Tab(val route: String, val label: String, val icon: ImageVector)

@Composable
private fun XBottomBar(
    navController: NavHostController,
    tabs: List<Tab>,
    settingsBadge: Boolean,
) {
    // Observing the back stack as state recomposes the bar whenever navigation changes the current
    // destination.
    val backStackEntry by navController.currentBackStackEntryAsState()
    val currentDestination = backStackEntry?.destination
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surface),
    ) {
        HorizontalDivider(
            thickness = 1.dp,
            color = MaterialTheme.colorScheme.outlineVariant.copy(alpha = 0.70f),
        )
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(68.dp)
                .padding(horizontal = 8.dp, vertical = 3.dp),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // A tab counts as selected if any destination in the current one's hierarchy has its
            // route. The extra clause maps login_bilibili onto the login tab, so with current
            // route login_bilibili only the login tab lights up. A null back stack entry yields
            // false, leaving every tab unselected.
            tabs.forEach { tab ->
                val selected = currentDestination?.hierarchy?.any { destination ->
                    destination.route == tab.route ||
                        (tab.route == "login" && destination.route == "login_bilibili")
                } == true
                val color = if (selected) {
                    MaterialTheme.colorScheme.primary
                } else {
                    MaterialTheme.colorScheme.onSurfaceVariant
                }
                // weight(1f) splits the row equally, so each of the four tabs gets a quarter of
                // the width left after 8 dp side padding and three 6 dp gaps.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxHeight()
                        .clip(RoundedCornerShape(18.dp))
                        .background(if (selected) MaterialTheme.colorScheme.primary.copy(alpha = 0.15f) else Color.Transparent)
                        .clickable {
                            // Tapping the tab that is already selected pushes nothing, because
                            // single-top reuses the entry on top.
                            navController.navigate(tab.route) {
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                    contentAlignment = Alignment.Center,
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        // The box wraps the 21 dp icon, so the badge aligned TopEnd sits on the
                        // icon's top-right corner rather than the tab's.
                        Box(contentAlignment = Alignment.TopStart) {
                            Icon(
                                imageVector = tab.icon,
                                contentDescription = tab.label,
                                modifier = Modifier.size(21.dp),
                                tint = color,
                            )
                            // The error-colored dot appears only on the settings tab, and only
                            // while the update state's settingsBadge is true.
                            if (tab.route == "settings" && settingsBadge) {
                                Box(
                                    modifier = Modifier
                                        .align(Alignment.TopEnd)
                                        .size(7.dp)
                                        .background(MaterialTheme.colorScheme.error, CircleShape),
                                )
                            }
                        }
                        Spacer(Modifier.height(3.dp))
                        Text(
                            tab.label,
                            color = color,
                            fontWeight = if (selected) FontWeight.Bold else FontWeight.Medium,
                            style = MaterialTheme.typography.labelSmall,
                        )
                    }
                }
            }
        }
    }
}
