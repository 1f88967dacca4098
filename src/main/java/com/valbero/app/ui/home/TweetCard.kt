/*
 * Draws one parsed post: author, avatar, platform and text, then one row per media with the state
 * of its download job (job id "<postId>_<mediaIndex>") or, without a job, its history entry.
 */
package com.valbero.app.ui.home

import android.net.Uri
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material.icons.rounded.Download
import androidx.compose.material.icons.rounded.PlayArrow
import androidx.compose.material3.Card
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.valbero.app.R
import com.valbero.app.data.DownloadJob
import com.valbero.app.data.DownloadPhase
import com.valbero.app.data.TweetInfo
import com.valbero.app.data.TweetMedia
import com.valbero.app.ui.common.DownloadProgressBar
import com.valbero.app.ui.common.PlatformBadge
import java.util.Locale

/**
 * Each media row is matched to a job by the id "<postId>_<mediaIndex>", scanning the whole job
 * list for every media. done supplies the saved history for media that have no job.
 */
@Composable
internal fun TweetCard(
    info: TweetInfo,
    jobs: List<DownloadJob>,
    done: Map<Int, Uri?>,
    onDownload: (TweetMedia) -> Unit,
    onCancel: (String) -> Unit,
    onDelete: (String) -> Unit,
    onPause: (String) -> Unit,
    onRetry: (String) -> Unit,
    onPlay: (DownloadJob) -> Unit,
) {
    Card(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp)) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The circle is cropped and filled with the surface variant colour, which shows
                // while the avatar loads or when there is none.
                AsyncImage(
                    model = info.avatarUrl,
                    contentDescription = null,
                    modifier = Modifier.size(40.dp).clip(CircleShape).background(MaterialTheme.colorScheme.surfaceVariant),
                    contentScale = ContentScale.Crop,
                )
                Spacer(Modifier.width(10.dp))
                Column(Modifier.weight(1f)) {
                    Text(info.authorName, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    // A blank screen name and a null date are dropped. "a" with no date gives
                    // "@a", and when both are missing no line is drawn.
                    val sub = listOfNotNull(info.screenName.takeIf { it.isNotBlank() }?.let { "@$it" }, info.createdDate)
                    if (sub.isNotEmpty()) Text(sub.joinToString(" · "), style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                PlatformBadge(info.platform)
            }
            if (info.text.isNotBlank()) {
                // The post text is capped at six lines, ending in an ellipsis.
                Text(info.text, Modifier.padding(top = 10.dp), style = MaterialTheme.typography.bodyMedium, maxLines = 6, overflow = TextOverflow.Ellipsis)
            }
            info.medias.forEach { media ->
                val job = jobs.firstOrNull { it.id == "${info.id}_${media.index}" }
                MediaRow(info, media, job, done, onDownload, onCancel, onDelete, onPause, onRetry, onPlay)
            }
        }
    }
}

/**
 * Draws one media: a thumbnail that can play or pause, a status column, and the action buttons.
 */
@Composable
private fun MediaRow(
    info: TweetInfo,
    media: TweetMedia,
    job: DownloadJob?,
    done: Map<Int, Uri?>,
    onDownload: (TweetMedia) -> Unit,
    onCancel: (String) -> Unit,
    onDelete: (String) -> Unit,
    onPause: (String) -> Unit,
    onRetry: (String) -> Unit,
    onPlay: (DownloadJob) -> Unit,
) {
    // A finished video plays from the job's output, or from the history entry when no job is shown.
    val playable = when {
        // Photos never play. For a video without a job, a history Uri is wrapped in a Done job
        // with progress 1 and that Uri as output, so onPlay gets the same shape either way. A null
        // Uri in the map gives nothing to play.
        media.isPhoto -> null
        // When a job exists, history is ignored: the video is playable only once the job is Done
        // with an output.
        job != null -> job.takeIf { it.phase == DownloadPhase.Done && it.outputUri != null }
        else -> done[media.index]?.let { DownloadJob("${info.id}_${media.index}", media.index, null, DownloadPhase.Done, 1f, 0, 0, it, null) }
    }
    // A job can be stopped while still active, when the cancel flag is set before the job winds
    // down. The row then shows the cancelled text, offers no cancel button, and its thumbnail is
    // not tappable.
    val stopped = job != null && (job.cancelled || job.phase == DownloadPhase.Cancelled)
    // Videos show their poster and photos show the image itself.
    val thumb = when (media) {
        is TweetMedia.Video -> media.media.posterUrl
        is TweetMedia.Photo -> media.media.url
    }
    val label = stringResource(if (media.isPhoto) R.string.media_photo else R.string.video)
    Row(Modifier.fillMaxWidth().padding(top = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        // Tapping the thumbnail plays a finished video, or pauses and resumes a running download.
        Box(
            Modifier.size(64.dp).clip(RoundedCornerShape(10.dp)).background(MaterialTheme.colorScheme.surfaceVariant)
                .clickable(enabled = playable != null || (job?.isActive == true && !stopped)) {
                    // Play takes priority. Otherwise the tap goes to onPause with the job id.
                    if (playable != null) onPlay(playable) else job?.let { onPause(it.id) }
                },
            contentAlignment = Alignment.Center,
        ) {
            AsyncImage(model = thumb, contentDescription = label, modifier = Modifier.size(64.dp), contentScale = ContentScale.Crop)
            if (playable != null) Icon(Icons.Rounded.PlayArrow, null, tint = Color.White)
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            // The label is joined with the job's resolution by " · " when the resolution is
            // non-null.
            Text(listOfNotNull(label, job?.resolution).joinToString(" · "), style = MaterialTheme.typography.labelLarge)
            val small = MaterialTheme.typography.bodySmall
            // The order matters. History is checked before the no-job note, and stopped is checked
            // before isActive, so a stopped job that is still active shows cancelled rather than
            // progress. Done is checked after active, and anything left shows failed with its
            // error.
            when {
                job == null && media.index in done -> Text(stringResource(R.string.downloaded_check), style = small, color = MaterialTheme.colorScheme.primary)
                job == null -> Text(stringResource(if (media.isPhoto) R.string.best_quality_photo_note else R.string.best_quality_note), style = small)
                stopped -> Text(stringResource(R.string.err_cancelled), style = small)
                job.isActive -> {
                    DownloadProgressBar(job.progress, Modifier.padding(vertical = 6.dp))
                    // Paused wins over every phase. Only the plain downloading phase shows a
                    // percentage: progress 0.423 gives "42%", with the speed appended only when it
                    // is above 0.
                    val state = when {
                        job.paused -> stringResource(R.string.paused_tap_thumbnail)
                        job.phase == DownloadPhase.Analyzing -> stringResource(R.string.phase_analyzing)
                        job.phase == DownloadPhase.Merging -> stringResource(R.string.phase_merging)
                        job.phase == DownloadPhase.Saving -> stringResource(R.string.phase_saving)
                        else -> "${(job.progress * 100).toInt()}%" + if (job.speedBytesPerSec > 0) " · ${formatSpeed(job.speedBytesPerSec)}" else ""
                    }
                    Text(state, style = small)
                }
                // A finished job shows saved, whether or not it has an output Uri.
                job.phase == DownloadPhase.Done -> Text(stringResource(R.string.saved_check), style = small, color = MaterialTheme.colorScheme.primary)
                else -> Text(stringResource(R.string.failed) + (job.error?.let { ": $it" } ?: ""), style = small, color = MaterialTheme.colorScheme.error)
            }
        }
        when {
            // Key presence in done decides the button. A history entry with a null Uri still hides
            // Download and shows downloaded, but it does not play.
            job == null -> if (media.index !in done) IconButton(onClick = { onDownload(media) }) {
                Icon(Icons.Rounded.Download, stringResource(R.string.action_download))
            }
            // A cancelled download offers Retry and Delete only once it has stopped, so no two runs share its id.
            job.isActive -> if (!stopped) IconButton(onClick = { onCancel(job.id) }) {
                Icon(Icons.Rounded.Close, stringResource(R.string.action_cancel))
            }
            else -> {
                // Retry is offered unless the job is Done. Delete is shown for every job that is
                // no longer active.
                if (job.phase != DownloadPhase.Done) TextButton(onClick = { onRetry(job.id) }) { Text(stringResource(R.string.action_retry)) }
                IconButton(onClick = { onDelete(job.id) }) { Icon(Icons.Rounded.Delete, stringResource(R.string.action_delete)) }
            }
        }
    }
}

/** Bytes per second as "1.5 MB/s" or "320 KB/s". */
private fun formatSpeed(bps: Long): String =
    if (bps >= 1 shl 20) String.format(Locale.US, "%.1f MB/s", bps / 1048576.0) else "${bps / 1024} KB/s"
