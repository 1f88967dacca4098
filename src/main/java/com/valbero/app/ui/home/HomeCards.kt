/*
 * The fixed rows at the top of the home list: the header with the share action, the paste card
 * with its parse button and error line, and the banner shown while a link is being parsed.
 */
package com.valbero.app.ui.home

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.valbero.app.R

@Composable
internal fun Header(onShare: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 8.dp, top = 16.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(stringResource(R.string.app_name), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
            Text(stringResource(R.string.home_header_subtitle), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        IconButton(onClick = onShare) { Icon(Icons.Rounded.Share, stringResource(R.string.share_app)) }
    }
}

@Composable
internal fun PasteCard(
    text: String,
    parsing: Boolean,
    parseError: String?,
    onParse: () -> Unit,
    onChange: (String) -> Unit,
    onDismissError: () -> Unit,
) {
    val interaction = remember { MutableInteractionSource() }
    val keyboard = LocalSoftwareKeyboardController.current
    LaunchedEffect(interaction, block = PasteInteractionEffect(interaction, keyboard))
    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
        Column(Modifier.padding(16.dp)) {
            OutlinedTextField(
                value = text,
                onValueChange = onChange,
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.home_paste_placeholder)) },
                trailingIcon = { PasteButtonContent(onChange) },
                maxLines = 4,
                interactionSource = interaction,
            )
            Spacer(Modifier.height(12.dp))
            Button(onClick = onParse, enabled = !parsing, modifier = Modifier.fillMaxWidth()) { PasteButtonLabel(parsing) }
            AnimatedVisibility(parseError != null) { PasteErrorMessage(parseError, onDismissError) }
        }
    }
}

@Composable
internal fun ParsingCard(stage: String?) {
    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Row(Modifier.padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
            LoadingSpinner(20.dp, 2.dp, MaterialTheme.colorScheme.primary)
            Spacer(Modifier.width(12.dp))
            Column {
                Text(stringResource(R.string.parse_banner_title), style = MaterialTheme.typography.titleSmall)
                Text(
                    stage?.takeIf { it.isNotBlank() } ?: stringResource(R.string.parse_banner_default_stage),
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}

@Composable
internal fun LoadingSpinner(size: Dp, strokeWidth: Dp, color: Color) {
    CircularProgressIndicator(Modifier.size(size), color = color, strokeWidth = strokeWidth)
}
