/*
 * Shows a small centered spinner at the end of the list and asks the view model for the next page
 * when the row first appears.
 */
package com.valbero.app.ui.downloads

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * End-of-feed sentinel row.  When it is composed, it triggers
 * the next page via [DownloadsViewModel.loadMore].
 */
@Composable
internal fun LoadMoreIndicator(vm: DownloadsViewModel) {
    // Keyed on Unit, so loadMore runs once each time this row enters composition; recomposition
    // alone does not call it again.
    LaunchedEffect(Unit) { vm.loadMore() }
    Box(
        Modifier.fillMaxWidth().padding(vertical = 10.dp),
        contentAlignment = Alignment.Center,
    ) { CircularProgressIndicator(modifier = Modifier.size(22.dp), strokeWidth = 2.dp) }
}
