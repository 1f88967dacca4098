/*
 * Shows a dismissible error line below other content, made of an error-tinted icon and message
 * plus a close button, or nothing at all when error is null.
 */
package com.valbero.app.ui.home

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.valbero.app.R

@Composable
internal fun AnimatedVisibilityScope.PasteErrorMessage(error: String?, onDismissError: () -> Unit) {
  if (error != null) {
    // Top padding separates the row from what sits above, and full width lets the weighted message
    // take all the space left over.
    Row(
        modifier = Modifier.padding(top = 12.dp).fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
      // Decorative icon with no description, since the message text carries the meaning.
      Icon(
          Icons.Rounded.ErrorOutline,
          null,
          modifier = Modifier.size(18.dp),
          tint = MaterialTheme.colorScheme.error,
      )
      Spacer(Modifier.width(8.dp))
      // Weight 1 gives the message whatever width the icon, spacer and button leave, keeping the
      // close button at the row's end.
      Text(
          error,
          modifier = Modifier.weight(1f),
          color = MaterialTheme.colorScheme.error,
          style = MaterialTheme.typography.bodyMedium,
      )
      // Tapping only calls onDismissError, and the row stays until the caller passes a null error.
      IconButton(onClick = onDismissError) {
        Icon(Icons.Rounded.Close, contentDescription = stringResource(R.string.dismiss))
      }
    }
  }
}
