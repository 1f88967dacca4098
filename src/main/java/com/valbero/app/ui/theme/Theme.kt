/*
 * The app's colours and Compose theme: light or dark Material 3 scheme, picked by ThemeManager's
 * mode (system by default).
 */
package com.valbero.app.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import com.valbero.app.util.ThemeManager

val XBlue = Color(0xFF1D9BF0)
val AccentCyan = Color(0xFF22D3EE)
val AccentViolet = Color(0xFF8B5CF6)

private val LightColors = lightColorScheme(
    primary = XBlue, onPrimary = Color.White, secondary = AccentCyan, tertiary = AccentViolet,
    background = Color(0xFFF7F9FC), surface = Color.White, surfaceVariant = Color(0xFFE8EDF4),
)

private val DarkColors = darkColorScheme(
    primary = XBlue, onPrimary = Color.White, secondary = AccentCyan, tertiary = AccentViolet,
    background = Color(0xFF0F1420), surface = Color(0xFF121A2B), surfaceVariant = Color(0xFF1E2738),
)

/** 应用主题：按 [ThemeManager] 的模式选择浅色/深色，默认跟随系统。 */
@Composable
fun ValbeRoTheme(content: @Composable () -> Unit) {
    val dark = when (ThemeManager.getMode(LocalContext.current)) {
        ThemeManager.MODE_LIGHT -> false
        ThemeManager.MODE_DARK -> true
        else -> isSystemInDarkTheme()
    }
    MaterialTheme(colorScheme = if (dark) DarkColors else LightColors, content = content)
}
