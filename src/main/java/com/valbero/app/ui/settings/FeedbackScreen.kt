/*
 * Builds a Compose feedback form where the user writes a message and attaches up to five images,
 * then sends both to the backend through FeedbackApi. FeedbackScreen keeps all form state in
 * remembered Compose state: the text, the chosen URIs, a submitting flag and a status pair. Every
 * edit clears the status line. On submit it checks the text locally, then runs submitFeedback on
 * the IO dispatcher. submitFeedback shrinks each image with readScreenshot, requests upload URLs,
 * uploads the bytes and registers the feedback with the resulting image URLs. ScreenshotThumb and
 * AddScreenshotTile only draw and report clicks, and the URI list itself stays in FeedbackScreen.
 */
package com.valbero.app.ui.settings

import android.content.ContentResolver
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.Delete
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage

import com.valbero.app.BuildConfig
import com.valbero.app.R
import com.valbero.app.data.FeedbackApi
import com.valbero.app.util.Analytics

import java.io.ByteArrayOutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 反馈页：用户可投稿正文 + 最多 5 张截图。
 */
@Composable
fun FeedbackScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()

    var content by remember { mutableStateOf("") }
    // Only the picker's content URIs are kept, not the image bytes, so each image is first read at
    // submit time and must still be readable then.
    var screenshots by remember { mutableStateOf<List<Uri>>(emptyList()) }
    // Stays true for the whole upload and disables the text field, the add tile and the button, so
    // the inputs cannot change while a submit is running.
    var submitting by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<Pair<Boolean, String>?>(null) } // (isError, message)

    // 系统 Photo Picker，最多选 5 张。
    val picker = rememberLauncherForActivityResult(
        ActivityResultContracts.PickMultipleVisualMedia(FeedbackApi.MAX_SCREENSHOTS)
    ) { uris ->
        screenshots = (screenshots + uris).take(FeedbackApi.MAX_SCREENSHOTS)
        // New picks are appended and then cut to five, because the picker's own limit ignores
        // images already chosen. With 3 already selected and 4 picked, only the first 2 new ones
        // are kept. A cancelled pick returns an empty list and leaves the selection as it was.
        status = null
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        SubPageHeader(stringResource(R.string.settings_feedback), onBack)

        Text(
            text = stringResource(R.string.feedback_content_label),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        OutlinedTextField(
            value = content,
            onValueChange = {
                content = it
                status = null
            },
            modifier = Modifier.fillMaxWidth(),
            enabled = !submitting,
            placeholder = { Text(stringResource(R.string.feedback_content_hint)) },
            minLines = 4,
            maxLines = 10,
            singleLine = false,
            shape = RoundedCornerShape(14.dp),
        )

        Text(
            text = stringResource(R.string.feedback_screenshot_section, FeedbackApi.MAX_SCREENSHOTS),
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Thumbnails follow selection order. Removal uses List minus, which drops only the
            // first entry equal to that URI.
            screenshots.forEach { uri ->
                ScreenshotThumb(
                    uri = uri,
                    onRemove = {
                        screenshots = screenshots - uri
                        status = null
                    },
                )
            }
            // The add tile is hidden once five images are selected, so the picker cannot be opened
            // past the limit.
            if (screenshots.size < FeedbackApi.MAX_SCREENSHOTS) {
                AddScreenshotTile(
                    enabled = !submitting,
                    onClick = {
                        picker.launch(
                            PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly)
                        )
                    },
                )
            }
        }

        Text(
            text = stringResource(R.string.feedback_auto_note),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )

        Button(
            onClick = {
                val trimmed = content.trim()
                if (trimmed.length < 2) {
                    // The check runs before any coroutine starts and uses the trimmed text. For
                    // example, " a " trims to "a", whose length of 1 is rejected with no network
                    // call.
                    status = true to context.getString(R.string.feedback_error_content_short)
                    return@Button
                }
                scope.launch {
                    submitting = true
                    status = null
                    try {
                        // submitFeedback blocks on file reads and network calls, so it runs off
                        // the main thread. It receives the screenshot list as it stands at this
                        // moment.
                        val feedbackId = withContext(Dispatchers.IO) {
                            submitFeedback(
                                context = context,
                                content = trimmed,
                                screenshotUris = screenshots,
                            )
                        }
                        // The form is cleared only on success. After a failure the text and images
                        // stay so the user can retry.
                        content = ""
                        screenshots = emptyList()
                        Analytics.track("feedback_submit", "feedback_type" to "manual")
                        // The success text gets a second line carrying the returned ID only when
                        // that ID is not blank.
                        val msg = context.getString(R.string.feedback_success) +
                            if (feedbackId.isNotBlank()) "\n" +
                                context.getString(R.string.feedback_success_id, feedbackId)
                            else ""
                        status = false to msg
                    } catch (e: Exception) {
                        // The exception's own message is shown when it is non-blank. Otherwise the
                        // generic error string is used.
                        status = true to (
                            e.message?.takeIf(String::isNotBlank)
                                ?: context.getString(R.string.feedback_error_generic)
                            )
                    } finally {
                        // Runs on both success and failure, so the controls are always re-enabled
                        // after an attempt.
                        submitting = false
                    }
                }
            },
            enabled = !submitting,
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(14.dp),
        ) {
            // While submitting, the button shows a small spinner next to its label instead of the
            // plain submit text.
            if (submitting) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.onPrimary,
                )
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.feedback_submitting))
            } else {
                Text(stringResource(R.string.feedback_submit))
            }
        }

        // The first value of the pair chooses the error or primary colour. A null status hides the
        // line entirely.
        status?.let { (isError, msg) ->
            Text(
                text = msg,
                style = MaterialTheme.typography.bodyMedium,
                color = if (isError) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.primary,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Shows one selected image, loaded asynchronously from its URI by Coil, cropped into a 72dp
 * rounded square. A small delete button sits in the top-end corner and calls onRemove.
 */
@Composable
private fun ScreenshotThumb(uri: Uri, onRemove: () -> Unit) {
    Box {
        AsyncImage(
            model = uri,
            contentDescription = stringResource(R.string.feedback_remove),
            modifier = Modifier
                .size(72.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentScale = ContentScale.Crop,
        )
        IconButton(
            onClick = onRemove,
            modifier = Modifier
                .align(Alignment.TopEnd)
                .size(24.dp)
                .clip(CircleShape)
                .background(MaterialTheme.colorScheme.surface.copy(alpha = 0.9f)),
        ) {
            Icon(
                imageVector = Icons.Rounded.Delete,
                contentDescription = stringResource(R.string.feedback_remove),
                modifier = Modifier.size(14.dp),
                tint = MaterialTheme.colorScheme.onSurface,
            )
        }
    }
}

/**
 * Draws a 72dp tile matching the thumbnail size. Clicks are ignored while enabled is false.
 */
@Composable
private fun AddScreenshotTile(enabled: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(72.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f),
                RoundedCornerShape(12.dp),
            )
            .clickable(enabled = enabled, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Icon(
                imageVector = Icons.Rounded.Add,
                contentDescription = stringResource(R.string.feedback_add_screenshot),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            Spacer(Modifier.height(2.dp))
            Text(
                text = stringResource(R.string.feedback_add_screenshot),
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * 提交反馈，返回反馈 ID。
 *
 * 流程：
 *   1. 把每张截图读成 byte[]，按 [readScreenshot] 缩到 1600px 以内的 JPEG 85%
 *   2. [FeedbackApi.getUploadUrls] 拿一批上传 URL（URL 顺序与输入 index 对齐）
 *   3. 依次上传每张截图
 *   4. [FeedbackApi.submit] 写入反馈，登记图片 URL
 */
private fun submitFeedback(
    context: Context,
    content: String,
    screenshotUris: List<Uri>,
): String {
    // A new FeedbackApi is created for every submission.
    val api = FeedbackApi()
    val resolver = context.contentResolver

    // With no images the upload steps are skipped and a single submit call is sent with an empty
    // URL list. Otherwise, images that fail to read are dropped before URLs are requested, so the
    // requested count matches the images that were read: 3 picked with 1 unreadable asks for 2
    // URLs. Bytes and URLs are then paired by index, and an index with no URL is skipped.
    if (screenshotUris.isEmpty()) {
        // 无截图分支：直接提交
        return api.submit(
            appName = context.getString(R.string.app_name),
            appVersion = BuildConfig.VERSION_NAME,
            osInfo = buildOsInfo(),
            accountInfo = "",
            content = content,
            screenshots = emptyList(),
        )
    }

    // 1) 本地读 bytes
    val bytesList = screenshotUris.mapNotNull { uri -> readScreenshot(resolver, uri) }

    // 2) 申请上传 URL
    val uploadUrls = api.getUploadUrls(bytesList.size)

    // 3) 上传
    val imageUrlList = bytesList.mapIndexedNotNull { i, bytes ->
        uploadUrls.getOrNull(i)?.let { url ->
            api.uploadScreenshot(url, bytes, contentType = "image/jpeg")
        }
    }

    // 4) 登记
    return api.submit(
        appName = context.getString(R.string.app_name),
        appVersion = BuildConfig.VERSION_NAME,
        osInfo = buildOsInfo(),
        accountInfo = "",
        content = content,
        screenshots = imageUrlList,
    )
}

/** 把用户选中的 Photo Picker URI 读成 JPEG byte[]，长边缩到不超过 1600px。 */
private fun readScreenshot(
    resolver: ContentResolver,
    uri: Uri,
): ByteArray? {
    // Any exception while opening, decoding or compressing gives null. One bad image is then
    // omitted instead of failing the whole submit.
    return runCatching {
        // The first pass reads only the image dimensions into opts and allocates no pixels.
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        val maxEdge = 1600
        // Doubles the sample size until the long edge divided by it is at most 1600. For
        // 4000x3000: 4000/1 and 4000/2 exceed 1600, but 4000/4 = 1000 does not, so s = 4 and the
        // image decodes at about 1000x750.
        val sampleSize = run {
            var s = 1
            val w = opts.outWidth
            val h = opts.outHeight
            // If the bounds come back zero or negative, the loop never runs and the image decodes
            // at full size with s = 1.
            while (maxOf(w, h) / s > maxEdge) s *= 2
            s
        }
        val opts2 = BitmapFactory.Options().apply { inSampleSize = sampleSize }
        // The stream is reopened because the first pass consumed it. A null stream or failed
        // decode returns null from readScreenshot directly.
        val bitmap = resolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts2) }
            ?: return null

        val bos = ByteArrayOutputStream()
        // Every image is re-encoded as JPEG at quality 85 whatever its source format, which
        // matches the image/jpeg type used for the upload.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, bos)
        // The bitmap is recycled right after compressing because only the encoded bytes are used
        // from here on.
        bitmap.recycle()
        bos.toByteArray()
    }.getOrNull()
}

/**
 * Produces a string such as "Android 14 (API 34)", with the device model appended after a middle
 * dot when the model is not blank.
 */
private fun buildOsInfo(): String {
    val os = Build.VERSION.RELEASE
    val model = Build.MODEL
    val base = "Android $os (API ${Build.VERSION.SDK_INT})"
    return if (model.isNullOrBlank()) base else "$base · $model"
}
