package com.valbero.app.ui.common

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Defines an action that reveals while swiping a list row horizontally.
 */
data class SwipeAction(
    val icon: ImageVector,
    val contentDescription: String,
    val backgroundColor: Color,
    val iconTint: Color,
    val onClick: () -> Unit
)
