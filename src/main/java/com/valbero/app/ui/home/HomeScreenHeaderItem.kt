/*
 * Supplies the header row of the home list; the header's action opens the share view by setting
 * the flag to true.
 */
package com.valbero.app.ui.home

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState

internal class HomeScreenHeaderItem(
    private val showShare: MutableState<Boolean>,
) : Function3<LazyItemScope, Composer?, Int, Unit> {
    override fun invoke(scope: LazyItemScope, composer: Composer?, changed: Int) {
        // The lambda only writes true, so closing the share view must happen wherever else the
        // flag is set.
        val invoke = { setShowShare(showShare, true) }
        Header(invoke)
    }
}
