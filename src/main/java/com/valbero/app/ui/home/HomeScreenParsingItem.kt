/*
 * Supplies the row that shows the current parsing stage, which may be null, by reading the state
 * and passing it to ParsingCard.
 */
package com.valbero.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State

internal class HomeScreenParsingItem(
    private val parsingStage: State<String?>,
) : Function3<LazyItemScope, Composer?, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer?, changed: Int) {
        val parsingStage = homeParsingStage(parsingStage)
        ParsingCard(stage = parsingStage)
    }
}
