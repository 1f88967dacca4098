/*
 * Renders one post group card per lazy list index, passing the play and share callbacks straight
 * through and turning a delete request into a write to pendingDelete.
 */
package com.valbero.app.ui.downloads

import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.valbero.app.ui.common.SwipeCoordinator

// Item content for the post group list: renders the card for the group at the given index
private class PostGroupItemContent(
    private val items: List<PostGroup>,
    private val swipeCoordinator: SwipeCoordinator,
    private val onPlay: (Uri) -> Unit,
    private val onShare: (Uri) -> Unit,
    private val pendingDelete: MutableState<SavedMedia?>,
) : @Composable LazyItemScope.(Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, i: Int) {
        val group = items[i]
        // remember keeps one delete lambda for this item slot across recompositions, and that
        // lambda only stores the chosen media in pendingDelete rather than deleting anything.
        PostGroupCard(group, swipeCoordinator = swipeCoordinator,
            onPlay = onPlay, onShare = onShare,
            onDelete = remember { { pendingDelete.value = it } })
    }
}
