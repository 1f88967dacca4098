/*
 * Holds three fixed composable destination bodies for a navigation graph to reuse. Each one
 * ignores its back stack entry and receiver and draws a single screen.
 */
package com.valbero.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.valbero.app.ui.login.LoginScreen
import com.valbero.app.ui.settings.SettingsScreen

object `ComposableSingletons$MainScreenKt` {

    internal val lambda_1: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) =
        {
            LoginScreen()
        }

    /**
     * Draws the same screen as lambda_1, but passes 1 to LoginScreen.
     */
    internal val lambda_2: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) =
        {
            LoginScreen(1)
        }

    internal val lambda_3: @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) =
        {
            SettingsScreen()
        }
}
