/*
 * One card per post: each saved item of the group is a row that swipes left to reveal share and
 * delete, with the platform badge on the first row only.
 */
package com.valbero.app.ui.downloads

import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.valbero.app.R
import com.valbero.app.ui.common.SwipeAction
import com.valbero.app.ui.common.SwipeCoordinator
import com.valbero.app.ui.common.SwipeRevealDelete

@Composable
internal fun PostGroupCard(
    group: PostGroup,
    swipeCoordinator: SwipeCoordinator,
    onPlay: (Uri) -> Unit,
    onShare: (Uri) -> Unit,
    onDelete: (SavedMedia) -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val shareLabel = stringResource(R.string.action_share)
    val deleteLabel = stringResource(R.string.action_delete)
    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = colors.surfaceVariant)) {
        Column(Modifier.padding(vertical = 4.dp)) {
            group.items.forEachIndexed { index, item ->
                SwipeRevealDelete(
                    actions = listOf(
                        SwipeAction(Icons.Filled.Share, shareLabel, colors.primary, colors.onPrimary) { onShare(item.uri) },
                        SwipeAction(Icons.Filled.Delete, deleteLabel, colors.error, colors.onError) { onDelete(item) },
                    ),
                    backgroundColor = colors.surfaceVariant,
                    coordinator = swipeCoordinator,
                    itemKey = item.uri,
                ) {
                    // The open lambda is remembered per onPlay and item, so it is rebuilt only when
                    // either one changes.
                    SavedMediaRow(item = item, onOpen = remember(onPlay, item) { { onPlay(item.uri) } },
                        platform = if (index == 0) group.platform else null)  // platform shown on first row only
                }
            }
        }
    }
}
