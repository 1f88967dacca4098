/*
 * Collects strings from a flow and clears the input field when an emitted value matches what the
 * user has typed.
 */
package com.valbero.app.ui.home

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import kotlinx.coroutines.flow.FlowCollector

internal class HomeScreenClearOnMatch(
    private val currentText: State<String>,
    private val text: MutableState<String>,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // Leading and trailing spaces are ignored: typed "  abc " and emitted "abc" clear the
        // field, while blank input is never cleared.
        if (currentText.value.isNotBlank() && currentText.value.trim() == value.trim()) text.value = ""
    }
}
