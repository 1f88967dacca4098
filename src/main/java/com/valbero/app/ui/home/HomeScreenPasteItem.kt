/*
 * Supplies the paste card row of the home list. It reads the current text, parsing flag and error
 * once per composition and hands them to PasteCard with three actions: submit the text, replace
 * the text, and dismiss the error.
 */
package com.valbero.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

internal class HomeScreenPasteItem(
    private val model: HomeViewModel,
    private val text: MutableState<String>,
    private val parsing: State<Boolean>,
    private val parseError: State<String?>,
) : Function3<LazyItemScope, Composer?, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer?, changed: Int) {
        val text = homeText(text)
        val parsing = homeParsing(parsing)
        val parseError = homeParseError(parseError)
        // The local text is a snapshot, so this.text is read at click time to submit the latest
        // input.
        val onParse = { model.submit(homeText(this.text)) }
        val onChange = { new:String -> setHomeText(this.text, new) }
        val onDismissError = { model.dismissError() }
        PasteCard(text, parsing, parseError, onParse, onChange, onDismissError)
    }
}
