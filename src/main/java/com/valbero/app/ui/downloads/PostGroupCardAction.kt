/*
 * Composes one saved media row of a post group, opening the media through onPlay.
 */
package com.valbero.app.ui.downloads

import android.net.Uri
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember

private class PostGroupCardAction(
    private val item: SavedMedia,
    private val onPlay: (Uri) -> Unit,
    private val index: Int,
    private val group: PostGroup,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The open lambda is remembered per onPlay and item, so it is rebuilt only when either one
        // changes.
        SavedMediaRow(item = item, onOpen = remember(onPlay, item) { { onPlay(item.uri) } },
            platform = if (index == 0) group.platform else null)  // platform shown on first row only
    }
}
