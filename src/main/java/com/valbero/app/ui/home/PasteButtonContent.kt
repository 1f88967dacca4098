/*
 * Renders a paste icon button whose click reads the clipboard and pushes the result into the
 * caller's text through onTextChange.
 */
package com.valbero.app.ui.home

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ContentPaste
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.valbero.app.R
import com.valbero.app.util.Clipboard

@Composable
internal fun PasteButtonContent(onTextChange: (String) -> Unit) {
  // Read during composition because the click lambda is not composable and cannot access
  // LocalContext itself.
  val context = LocalContext.current
  // A null or blank clipboard still leaves the field cleared, since the empty string is always
  // sent first.
  IconButton(
      onClick = {
        // Clear the field, then fill it with the clipboard text if there is any.
        val pasted = Clipboard.paste(context)
        onTextChange("")
        if (pasted != null && pasted.isNotBlank()) onTextChange(pasted)
      }) {
        Icon(Icons.Rounded.ContentPaste, contentDescription = stringResource(R.string.paste_hint))
      }
}
