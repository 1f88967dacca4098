/*
 * The Home tab: a list of the header, the paste card, the parsing banner and one card per parsed
 * post, plus the dialogs for the view model's prompts and the share sheet the header opens.
 */
package com.valbero.app.ui.home

import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.valbero.app.R
import com.valbero.app.ValbeRoApp
import com.valbero.app.data.DownloadJob
import com.valbero.app.data.TweetInfo
import com.valbero.app.share.ShareActions
import com.valbero.app.share.ShareCopy
import com.valbero.app.util.Clipboard
import kotlinx.coroutines.launch

/**
 * Holds the Home tab's state and wiring. It keeps the typed text, reads the view model's flows,
 * and reacts to two inputs from the caller: a pending link and a clipboard tick. The list, the
 * dialogs and the share sheet are all drawn from that state.
 */
@Composable
fun HomeScreen(
    pendingUrl: String?,
    clipboardTick: Int,
    onPendingConsumed: () -> Unit,
    onPlayLocalVideo: (Uri) -> Unit,
    onLoginClick: () -> Unit,
    onBilibiliLoginClick: () -> Unit,
) {
    // The factory runs only when the owner has no HomeViewModel yet. Later recompositions and
    // configuration changes get the same instance back, so the initializer builds it from the app
    // repository at most once per owner.
    val model: HomeViewModel = viewModel(factory = viewModelFactory { initializer { HomeViewModel(ValbeRoApp.instance.repository) } })
    val context = LocalContext.current
    // The typed text is saveable, so it survives recreation. The share flag uses plain remember,
    // so the sheet starts closed again after the activity is recreated.
    val text = rememberSaveable { mutableStateOf("") }
    val showShare = remember { mutableStateOf(false) }
    // Each flow is collected only while the lifecycle is at least started. The State holders
    // themselves, not their values, go to the list content, which reads them when it builds its
    // items.
    val parsing = model.parsing.collectAsStateWithLifecycle()
    val parseError = model.parseError.collectAsStateWithLifecycle()
    val parsingStage = model.parsingStage.collectAsStateWithLifecycle()
    val jobs = model.jobs.collectAsStateWithLifecycle()
    val downloaded = model.downloaded.collectAsStateWithLifecycle()
    val tweets = model.tweets.collectAsStateWithLifecycle()
    // The parseSuccess collector below starts once per model. It gets this holder, so it sees the
    // text as it stands when each success arrives, not as it was when the effect launched.
    val currentText = rememberUpdatedState(text.value)
    // A job with no output Uri is ignored, so tapping it does nothing.
    val onPlay: (DownloadJob) -> Unit = { job -> job.outputUri?.let(onPlayLocalVideo) }

    // Keyed on the model, so collection restarts only if the model instance changes. It is
    // cancelled when HomeScreen leaves composition.
    LaunchedEffect(model) { model.parseSuccess.collect(HomeScreenClearOnMatch(currentText, text)) }
    // Runs again only when pendingUrl changes, and a null value does nothing. The link is put in
    // the field before it is submitted, so the card shows what is being parsed. onPendingConsumed
    // is called last, after submit has been handed the link.
    LaunchedEffect(pendingUrl) {
        if (pendingUrl == null) return@LaunchedEffect
        text.value = pendingUrl
        model.submit(pendingUrl)
        onPendingConsumed()
    }
    // The effect reruns each time the tick changes. A tick of 0 is skipped, so the first
    // composition does not read the clipboard; for example, ticks 0 then 1 give exactly one check.
    LaunchedEffect(clipboardTick) { if (clipboardTick > 0) model.checkClipboard(Clipboard.paste(context)) }

    // The list content is built from the same holders and callbacks that homeScreenContent takes.
    LazyColumn(Modifier.fillMaxSize(), content = HomeScreenContentLambda(showShare, model, text, parsing, parseError, parsingStage, jobs, onPlay, downloaded, tweets))

    // The dialogs and the sheet sit outside the list. The sheet's close callback only clears the
    // flag that shows it.
    HomeDialogs(model, onLoginClick, onBilibiliLoginClick)
    if (showShare.value) ShareSheet { showShare.value = false }
}

/**
 * Fills the list in a fixed order: header, paste card, parsing card while parsing, empty state
 * when there are no posts, then one card per post. Posts are keyed by id, so each card keeps its
 * item state when the list changes. Two posts with the same id would break the unique-key rule
 * LazyColumn enforces.
 */
internal fun homeScreenContent(
    showShare: MutableState<Boolean>,
    model: HomeViewModel,
    text: MutableState<String>,
    parsing: State<Boolean>,
    parseError: State<String?>,
    parsingStage: State<String?>,
    jobs: State<List<DownloadJob>>,
    onPlay: (DownloadJob) -> Unit,
    downloaded: State<Map<String, Map<Int, Uri?>>>,
    tweets: State<List<TweetInfo>>,
    scope: LazyListScope,
) {
    // The header's only callback opens the share sheet.
    scope.item { Header { showShare.value = true } }
    scope.item {
        // text is read at click time so the latest input is submitted.
        PasteCard(text.value, parsing.value, parseError.value, { model.submit(text.value) }, { text.value = it }, { model.dismissError() })
    }
    // The stage may be null; it is passed as is.
    if (parsing.value) scope.item { ParsingCard(stage = parsingStage.value) }
    val items = tweets.value
    // The empty state also shows during a parse if no post has been parsed yet.
    if (items.isEmpty()) scope.item { EmptyState() }
    scope.items(items, key = { it.id }) { info ->
        val done = downloaded.value[info.id] ?: emptyMap()
        // The download handler is built per card because it captures this post; the other handlers
        // only need the model.
        TweetCard(
            info, jobs.value, done, HomeScreenDownloadHandler(model, info), HomeScreenCancelHandler(model),
            HomeScreenDeleteHandler(model), HomeScreenPauseHandler(model), HomeScreenRetryHandler(model), onPlay,
        )
    }
}

/**
 * A centred title and subtitle shown when the post list is empty.
 */
@Composable
private fun EmptyState() {
    Column(Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 48.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Text(stringResource(R.string.empty_title), style = MaterialTheme.typography.titleMedium)
        Text(
            stringResource(R.string.empty_subtitle),
            Modifier.padding(top = 6.dp),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            textAlign = TextAlign.Center,
        )
    }
}

/**
 * when takes the first true branch, so at most one dialog shows. The priority is X login, then the
 * Bilibili prompt, then the clipboard offer, then redownload. A lower prompt waits until every
 * higher one is cleared.
 */
@Composable
private fun HomeDialogs(model: HomeViewModel, onLoginClick: () -> Unit, onBilibiliLoginClick: () -> Unit) {
    val loginRequired by model.loginRequired.collectAsStateWithLifecycle()
    val bilibiliPrompt by model.bilibiliLoginPrompt.collectAsStateWithLifecycle()
    val offer by model.clipboardOffer.collectAsStateWithLifecycle()
    val redownload by model.redownloadPrompt.collectAsStateWithLifecycle()
    val redownloadCount by model.redownloadCount.collectAsStateWithLifecycle()

    // Copied to locals so the null checks below can smart-cast the delegated values.
    val o = offer
    val r = redownload
    when {
        // Going to login only hides the prompt: the pending link is retried once a session arrives.
        loginRequired -> HomeDialog(
            R.string.login_required_title, stringResource(R.string.login_required_message),
            R.string.action_go_login, { model.loginRequired.value = false; onLoginClick() },
            R.string.action_cancel, model::dismissLoginRequired,
        )
        // confirmBilibiliLoginPrompt runs before the navigation callback.
        bilibiliPrompt -> HomeDialog(
            R.string.bilibili_login_prompt_title, stringResource(R.string.bilibili_login_prompt_message),
            R.string.bilibili_login_prompt_go, { model.confirmBilibiliLoginPrompt(); onBilibiliLoginClick() },
            R.string.bilibili_login_prompt_not_now, model::dismissBilibiliLoginPrompt,
        )
        // The message is the post subtitle, a line break, the question, then a video or photo
        // string chosen by hasVideo and formatted with missingCount. For example, a missing count
        // of 3 is passed as that string's argument.
        o != null -> HomeDialog(
            R.string.clipboard_prompt_title,
            "${o.info.subtitle}\n${stringResource(R.string.clipboard_prompt_question)} " +
                stringResource(if (o.info.hasVideo) R.string.clipboard_media_video else R.string.clipboard_media_photo, o.missingCount),
            R.string.action_download, model::confirmClipboardDownload,
            R.string.action_cancel, model::dismissClipboardOffer,
        )
        // Shows the subtitle, then redownloadCount over the post's media count, for example "… ·
        // 2/4".
        r != null -> HomeDialog(
            R.string.downloaded_check, "${r.subtitle} · $redownloadCount/${r.mediaCount}",
            R.string.action_download, model::confirmRedownload,
            R.string.action_cancel, model::dismissRedownload,
        )
    }
}

/**
 * Back and outside taps call onDismiss, the same as the dismiss button. The dialog closes only
 * when the state behind it changes.
 */
@Composable
private fun HomeDialog(title: Int, message: String, confirm: Int, onConfirm: () -> Unit, dismiss: Int, onDismiss: () -> Unit) {
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(stringResource(title)) },
        text = { Text(message) },
        confirmButton = { TextButton(onClick = onConfirm) { Text(stringResource(confirm)) } },
        dismissButton = { TextButton(onClick = onDismiss) { Text(stringResource(dismiss)) } },
    )
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun ShareSheet(onClose: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The line is picked once while the sheet stays composed, so recomposition does not swap it.
    // shareText is rebuilt from it on each pass.
    val line = remember { ShareCopy.next() }
    val shareText = ShareCopy.shareText(line)
    ModalBottomSheet(onDismissRequest = onClose) {
        Column(Modifier.fillMaxWidth().padding(start = 24.dp, end = 24.dp, bottom = 32.dp)) {
            Text(stringResource(R.string.share_dialog_title), style = MaterialTheme.typography.titleLarge)
            Text(stringResource(R.string.share_dialog_subtitle), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)
            Text(shareText, Modifier.padding(vertical = 16.dp), style = MaterialTheme.typography.bodyMedium)
            // Every action closes the sheet once its work is done.
            TextButton(onClick = { ShareActions.share(context, shareText); onClose() }) { Text(stringResource(R.string.share_action_direct)) }
            TextButton(onClick = {
                ShareActions.copyText(context, shareText)
                Toast.makeText(context, R.string.share_copied_toast, Toast.LENGTH_SHORT).show()
                onClose()
            }) { Text(stringResource(R.string.share_action_copy)) }
            // The QR save runs in a scope tied to ShareSheet's composition, so the coroutine is
            // cancelled if the sheet leaves composition first.
            TextButton(onClick = {
                scope.launch {
                    val error = ShareActions.saveQrCard(context, line)
                    // A null result means saved. Otherwise the error is passed as the failure
                    // toast's format argument.
                    val msg = if (error == null) context.getString(R.string.share_qr_saved_toast) else context.getString(R.string.share_qr_failed_toast, error)
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
                    onClose()
                }
            }) { Text(stringResource(R.string.share_action_qr)) }
        }
    }
}
