/*
 * Renders the update panel from an UpdateManager.UpdateState snapshot, picking one status block
 * (checking, downloading, installing, downloaded or update available) plus an optional error line.
 * Nothing is composed when no status or error applies. The download and install buttons only call
 * the supplied callbacks, so all state changes happen in the caller and arrive here as a new
 * state.
 */
package com.valbero.app.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.SystemUpdate
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.valbero.app.R
import com.valbero.app.ui.common.DownloadProgressBar
import com.valbero.app.util.UpdateManager
import java.util.Locale

/** 更新面板内容 */
@Composable
fun UpdateDetails(state: UpdateManager.UpdateState, onDownload: () -> Unit, onInstall: () -> Unit) {
    // The changelog language follows the first configured locale, falling back to the JVM default
    // when that is null; any code starting with "zh" (zh, zh-TW and so on) selects changelogZh and
    // everything else selects changelogEn.
    val locale = LocalConfiguration.current.locales[0]
    val lang = locale?.language ?: Locale.getDefault().language
    val isZh = lang.lowercase().startsWith("zh")

    val changelog = if (isZh) state.changelogZh else state.changelogEn

    // When every flag is off the composable returns before the Column, so the panel takes no space
    // and gets no padding.
    val showUpdateSection = state.checking || state.hasUpdate || state.phase == UpdateManager.Phase.Downloading ||
        state.phase == UpdateManager.Phase.Installing || state.phase == UpdateManager.Phase.Downloaded ||
        state.error != null
    if (!showUpdateSection) return

    Column(
        modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, top = 0.dp, bottom = 14.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Branch order decides precedence: checking wins over any phase, and the three active
        // phases win over hasUpdate, so the download button disappears once a download has
        // started.
        when {
            state.checking -> {
                Text(stringResource(R.string.update_checking, state.latestVersionName.orEmpty()),
                    style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            state.phase == UpdateManager.Phase.Downloading -> {
                Text(stringResource(R.string.update_downloading, state.progressPercent),
                    style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                // The percentage is scaled to the bar's 0..1 range, so 45 becomes 0.45.
                DownloadProgressBar(progress = state.progressPercent / 100f, modifier = Modifier.fillMaxWidth())
            }

            state.phase == UpdateManager.Phase.Installing -> {
                Text(stringResource(R.string.update_installing),
                    style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }

            state.phase == UpdateManager.Phase.Downloaded -> {
                Text(stringResource(R.string.update_downloaded),
                    style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                Button(
                    onClick = onInstall,
                    modifier = Modifier.fillMaxWidth().height(42.dp),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    // The icon has no content description because the text beside it already
                    // labels the button.
                    Icon(Icons.Default.SystemUpdate,
                        contentDescription = null, modifier = Modifier.size(18.dp))
                    Spacer(Modifier.width(6.dp))
                    Text(stringResource(R.string.update_install))
                }
            }

            state.hasUpdate -> {
                if (changelog.isNotEmpty()) {
                    Text(stringResource(R.string.update_changelog),
                        style = MaterialTheme.typography.labelMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    // At most six changelog entries are shown, each prefixed with a middle dot.
                    changelog.take(6).forEach { line ->
                        Text("· $line",
                            style = MaterialTheme.typography.bodySmall)
                    }
                }
                // A size of zero or less is treated as unknown and hidden.
                if (state.totalBytes > 0L) {
                    // Bytes are divided by 2^20, so 15_728_640 gives 15.0 and shows "15.0 MB";
                    // Locale.ROOT keeps a dot as the decimal separator in every locale.
                    val mb = state.totalBytes / 1_048_576.0
                    val sizeStr = String.format(Locale.ROOT, "%.1f MB", mb)
                    Text(stringResource(R.string.update_size, sizeStr),
                        style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                Button(
                    onClick = onDownload,
                    modifier = Modifier.fillMaxWidth().height(42.dp),
                    shape = RoundedCornerShape(12.dp),
                ) {
                    Text(stringResource(R.string.update_button, state.latestVersionName.orEmpty()))
                }
            }

            else -> {}
        }

        // The error line appears below whichever branch was chosen. "permission" and "signature"
        // get their own messages, while "invalid" and any other code go through update_failed.
        // Other codes are shown only in the Idle or Failed phase and stay hidden during active
        // phases.
        state.error?.let { err ->
            val msg = when (err) {
                "permission" -> stringResource(R.string.update_permission_needed)
                "signature" -> stringResource(R.string.update_signature_mismatch)
                "invalid" -> stringResource(R.string.update_failed, err)
                else -> if (state.phase == UpdateManager.Phase.Idle || state.phase == UpdateManager.Phase.Failed) {
                    stringResource(R.string.update_failed, err)
                } else null
            }
            if (msg != null) {
                Text(msg,
                    style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error)
            }
        }

        // With spacedBy(8.dp), this zero-height child still adds one more 8dp gap after the last
        // visible item.
        Spacer(Modifier.height(0.dp))
    }
}
