/*
 * Watches a stream of interactions and, only when a press is released, calls show on the keyboard
 * controller.
 */
package com.valbero.app.ui.home

import androidx.compose.foundation.interaction.Interaction
import androidx.compose.foundation.interaction.PressInteraction
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.flow.FlowCollector

internal class HomeScreenKeyboardShower(
    private val keyboard: SoftwareKeyboardController?,
) : FlowCollector<Interaction> {
    override suspend fun emit(value: Interaction) {
        // Other interactions, and a null controller, leave the keyboard unchanged.
        if (value is PressInteraction.Release) keyboard?.show()
    }
}
