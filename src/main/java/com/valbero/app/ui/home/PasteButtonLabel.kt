/*
 * Draws the inside of a row-laid parse button, switching on parsing between a loading spinner with
 * progress text and a download icon with the action text.
 */
package com.valbero.app.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.valbero.app.R

@Composable
internal fun RowScope.PasteButtonLabel(parsing: Boolean) {
  // Both branches keep the same icon, spacer and text shape, so the row's layout stays alike when
  // parsing toggles.
  if (parsing) {
    LoadingSpinner(
        22.dp,
        3.dp,
        MaterialTheme.colorScheme.onPrimary,
    )
    Spacer(Modifier.width(10.dp))
    Text(stringResource(R.string.paste_action_parsing))
  } else {
    // No content description because the text beside it already names the action.
    Icon(Icons.Rounded.Download, null)
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.paste_action_parse))
  }
}
