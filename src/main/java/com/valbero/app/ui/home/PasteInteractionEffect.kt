/*
 * Supplies a suspendable effect body: invoking it collects every interaction the source emits into
 * a HomeScreenKeyboardShower built with the optional keyboard controller.
 */
package com.valbero.app.ui.home

import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.ui.platform.SoftwareKeyboardController
import kotlinx.coroutines.CoroutineScope

internal class PasteInteractionEffect(
    private val interaction: MutableInteractionSource,
    private val keyboard: SoftwareKeyboardController?,
) : suspend (CoroutineScope) -> Unit {
  override suspend operator fun invoke(scope: CoroutineScope) {
    interaction.interactions.collect(HomeScreenKeyboardShower(keyboard))
  }
}
