/*
 * Turns pasted or clipboard text into a parsed post and queues downloads for any of its media not
 * yet in download history, exposing progress, errors and confirmation dialogs as flows the UI
 * observes. A submitted link is first routed to a platform. A Bilibili link may wait behind a
 * once-a-day login prompt, and an X 401/403 with no session waits behind a login request. These
 * pending URLs are kept in volatile fields and resubmitted when the matching login store emits a
 * session. Clipboard text gets a quiet parse that only raises an offer the user must confirm, and
 * `downloaded` is rebuilt from repository history as `repo.tweets` changes.
 */
package com.valbero.app.ui.home

import android.net.Uri
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valbero.app.R
import com.valbero.app.ValbeRoApp
import com.valbero.app.data.DownloadJob
import com.valbero.app.data.DownloadRepository
import com.valbero.app.data.Platform
import com.valbero.app.data.PlatformLink
import com.valbero.app.data.TweetInfo
import com.valbero.app.data.TweetMedia
import com.valbero.app.data.XApiClient
import com.valbero.app.data.XiaohongshuException
import com.valbero.app.util.Analytics
import com.valbero.app.util.BilibiliPromptPrefs
import com.valbero.app.util.DownloadPrefs
import com.valbero.app.util.PlatformNames
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.launch

/**
 * Every download start, cancel and history lookup goes through `repo`; localized strings and login
 * stores come from `ValbeRoApp.instance`.
 */
class HomeViewModel(private val repo: DownloadRepository) : ViewModel() {

    /**
     * A quietly parsed post waiting for confirmation. `missingCount` counts medias with no history
     * entry: with 3 medias where only index 0 is in history, it is 2.
     */
    data class ClipboardOffer(
        val info: TweetInfo,
        val platform: Platform,
        val url: String,
        val missingCount: Int,
    )

    /**
     * Stays true for the whole submit coroutine. `checkClipboard` does nothing while it is set.
     */
    val parsing = MutableStateFlow(false)
    val parseError = MutableStateFlow<String?>(null)

    /**
     * With `extraBufferCapacity = 1`, `tryEmit` from the IO coroutine succeeds without suspending.
     * It carries the trimmed input once parsing succeeds, even if the post later turns out to have
     * no media.
     */
    private val _parseSuccess = MutableSharedFlow<String>(extraBufferCapacity = 1)
    val parseSuccess: SharedFlow<String> = _parseSuccess.asSharedFlow()
    /**
     * Localized progress text, reset to empty in the submit coroutine's finally block.
     */
    val parsingStage = MutableStateFlow("")
    /** X 触发风控时回传：引导用户登录后重试。 */
    val loginRequired = MutableStateFlow(false)
    /** 解析 B 站前的登录提示。 */
    val bilibiliLoginPrompt = MutableStateFlow(false)
    /**
     * Written by `submit` (on the IO dispatcher) and by the prompt handlers, and read by the
     * login-session collectors in init.
     */
    @Volatile private var pendingLoginUrl: String? = null
    @Volatile private var pendingBilibiliUrl: String? = null
    /**
     * Set only when a confirmed Bilibili clipboard offer is held behind the login prompt.
     * Dismissing the prompt then publishes the offer directly instead of reparsing the URL.
     */
    @Volatile private var pendingClipboardOffer: ClipboardOffer? = null
    val tweets: StateFlow<List<TweetInfo>> = repo.tweets
    val jobs: StateFlow<List<DownloadJob>> = repo.jobs

    /** 已下载过的帖子（key=tweet.id）→ (媒体 index → 本地 Uri，解析失败时为 null)；打开后或解析后填入/更新。 */
    val downloaded = MutableStateFlow<Map<String, Map<Int, Uri?>>>(emptyMap())

    /** 重新下载确认：重复解析命中下载历史时弹出。 */
    val redownloadPrompt = MutableStateFlow<TweetInfo?>(null)
    /**
     * Number of the prompted post's media that already have history entries. It is reset to 0
     * whenever the prompt is cleared.
     */
    val redownloadCount = MutableStateFlow(0)

    /** 剪贴板候选下载确认。用户确认后加入下载列表并开始下载。 */
    val clipboardOffer = MutableStateFlow<ClipboardOffer?>(null)
    /**
     * First URL of the last submitted or quietly parsed text, so the same clipboard link is not
     * offered twice. `clipboardChecking` stops overlapping quiet parses.
     */
    @Volatile private var handledClipboardKey: String? = null
    @Volatile private var clipboardChecking = false

    init {
        // 先为已有帖子填入下载记录；之后 collect 只补新增 id。
        repo.tweets.value.forEach { tw ->
            downloaded.value = downloaded.value + (tw.id to alreadyDownloaded(tw))
        }
        // Each emission is compared against a snapshot, and only unseen ids are looked up. Entries
        // already written by `submit` or `publishClipboardOffer` are not overwritten.
        viewModelScope.launch {
            repo.tweets.collect { list ->
                val current = downloaded.value
                list.forEach { tw ->
                    if (!current.containsKey(tw.id)) {
                        downloaded.value = downloaded.value + (tw.id to alreadyDownloaded(tw))
                    }
                }
            }
        }

        // 登录成功后自动重试刚才挂起的链接。
        viewModelScope.launch {
            // `pendingLoginUrl` is cleared before resubmitting, so a later session emission cannot
            // replay the same URL.
            ValbeRoApp.instance.loginStore.session.collect { session ->
                val u = pendingLoginUrl
                if (session != null && u != null) {
                    pendingLoginUrl = null
                    submit(u)
                }
            }
        }
        viewModelScope.launch {
            // A Bilibili login makes the prompt moot: the held offer and the prompt are dropped,
            // and the URL is parsed again.
            ValbeRoApp.instance.bilibiliLoginStore.session.collect { session ->
                val u = pendingBilibiliUrl
                if (session != null && u != null) {
                    pendingBilibiliUrl = null
                    pendingClipboardOffer = null
                    bilibiliLoginPrompt.value = false
                    submit(u)
                }
            }
        }
    }

    fun submit(url: String) {
        // Blank input is ignored without touching any state.
        val trimmed = url.trim()
        if (trimmed.isBlank()) return
        // An explicit submit replaces any clipboard offer still on screen.
        clipboardOffer.value = null

        val route = PlatformLink.route(trimmed)
        // A null route means no supported link was found; the error is shown and nothing is
        // launched.
        if (route == null) {
            parseError.value = ValbeRoApp.instance.getString(R.string.error_no_tweet_id)
            return
        }
        // If the text has no URL, the previous key is kept.
        handledClipboardKey = PlatformLink.firstUrl(trimmed) ?: handledClipboardKey
        // The URL is parked until login or dismissal; `parseError` is cleared so no stale message
        // shows beside the prompt.
        if (route.platform == Platform.BILIBILI && shouldAskBilibiliLogin()) {
            pendingBilibiliUrl = trimmed
            bilibiliLoginPrompt.value = true
            parseError.value = null
            return
        }
        viewModelScope.launch(Dispatchers.IO) {
            parsing.value = true
            parsingStage.value = ValbeRoApp.instance.getString(R.string.stage_fetching_post, PlatformNames.of(route.platform))
            parseError.value = null
            loginRequired.value = false
            try {
                val info = repo.parseLink(trimmed, DownloadPrefs.isImageDownloadEnabled(ValbeRoApp.instance))
                _parseSuccess.tryEmit(trimmed)
                trackParse(info)
                parsingStage.value = ValbeRoApp.instance.getString(R.string.stage_parsing_media)
                // Parsing continues even with no media: history is still recorded and `targets` is
                // simply empty.
                if (!info.hasVideo && !info.hasPhoto) {
                    parseError.value = ValbeRoApp.instance.getString(R.string.error_no_video)
                }
                val existing = alreadyDownloaded(info)
                downloaded.value = downloaded.value + (info.id to existing)
                // The prompt only offers a full redownload; new media start right away. With 4
                // medias where indexes 0 and 2 are in history, the count is 2 and indexes 1 and 3
                // are downloaded.
                if (existing.isNotEmpty()) {
                    redownloadCount.value = existing.size
                    redownloadPrompt.value = info
                }
                val targets = info.medias.filterNot { existing.containsKey(it.index) }
                targets.forEach { repo.startDownload(info, it) }
            } catch (e: Exception) {
                // The login path applies only to X with no stored session. Every other failure
                // becomes a readable message.
                if (route.platform == Platform.X && isLoginRequired(e) && ValbeRoApp.instance.loginStore.session.value == null) {
                    pendingLoginUrl = trimmed
                    loginRequired.value = true
                    parseError.value = null
                } else parseError.value = friendly(e, route.platform)
            } finally {
                parsing.value = false
                parsingStage.value = ""
            }
        }
    }

    /**
     * Drops the pending URL so a later login does not resubmit it.
     */
    fun dismissLoginRequired() {
        pendingLoginUrl = null
        loginRequired.value = false
    }

    /**
     * `pendingBilibiliUrl` is left in place, so the session collector resubmits it once login
     * completes.
     */
    fun confirmBilibiliLoginPrompt() {
        BilibiliPromptPrefs.markPromptedToday()
        bilibiliLoginPrompt.value = false
    }

    /**
     * Continues without login: a held clipboard offer is published as is, otherwise the parked URL
     * is submitted again.
     */
    fun dismissBilibiliLoginPrompt() {
        BilibiliPromptPrefs.markPromptedToday()
        bilibiliLoginPrompt.value = false
        pendingClipboardOffer?.let { offer ->
            pendingClipboardOffer = null
            pendingBilibiliUrl = null
            publishClipboardOffer(offer)
            return
        }
        val u = pendingBilibiliUrl
        pendingBilibiliUrl = null
        if (u != null) submit(u)
    }

    /**
     * The last condition means that while a prompt is already showing, another Bilibili link
     * proceeds without a second prompt.
     */
    private fun shouldAskBilibiliLogin(): Boolean =
        ValbeRoApp.instance.bilibiliLoginStore.session.value == null &&
            BilibiliPromptPrefs.shouldPromptToday() &&
            !bilibiliLoginPrompt.value

    /**
     * Starts the given media without checking download history.
     */
    fun download(tweet: TweetInfo, item: TweetMedia) {
        repo.startDownload(tweet, item)
    }

    /** 确认重新下载：无视下载记录，重新下载该帖全部媒体。 */
    fun confirmRedownload() {
        // Starts every media of the post, including ones already in history.
        val tweet = redownloadPrompt.value ?: return
        redownloadPrompt.value = null
        redownloadCount.value = 0
        tweet.medias.forEach { repo.startDownload(tweet, it) }
    }

    fun dismissRedownload() {
        redownloadPrompt.value = null
        redownloadCount.value = 0
    }

    fun cancel(jobId: String) {
        repo.cancel(jobId)
    }

    /** 剪贴板嗅探入口：解析失败/无新媒体都静默忽略。 */
    fun checkClipboard(raw: String?) {
        val text = raw?.trim().orEmpty()
        // Empty text and text over 8,192 characters are skipped before any parsing.
        if (text.isBlank() || text.length > 8_192) return
        val link = PlatformLink.firstUrl(text) ?: return
        val key = link.trim()
        // The handled key is matched on the first URL, but routing is checked on the whole text,
        // as in `submit`.
        if (key == handledClipboardKey || PlatformLink.route(text) == null) return
        // No check runs while a parse, the redownload prompt or another offer is active.
        if (clipboardChecking || parsing.value || redownloadPrompt.value != null || clipboardOffer.value != null) return
        clipboardChecking = true
        viewModelScope.launch(Dispatchers.IO) {
            try {
                val info = repo.parseLinkQuiet(text, DownloadPrefs.isImageDownloadEnabled(ValbeRoApp.instance))
                // The key is recorded only after a successful parse, so a failed quiet parse can
                // be retried on the next check.
                handledClipboardKey = key
                val existing = alreadyDownloaded(info)
                val missing = info.medias.count { it.index !in existing }
                // An offer appears only when some media is missing and the post is not already in
                // the list.
                if (missing <= 0 || repo.tweets.value.any { it.id == info.id }) return@launch
                val route = PlatformLink.route(text) ?: return@launch
                clipboardOffer.value = ClipboardOffer(info, route.platform, link, missing)
            } catch (_: Exception) {
                // 只是“检测到可下载内容”提示，失败时静默忽略；主动粘贴提交仍会展示完整错误。
            } finally {
                clipboardChecking = false
            }
        }
    }

    fun confirmClipboardDownload() {
        val offer = clipboardOffer.value ?: return
        clipboardOffer.value = null
        // Same Bilibili gate as `submit`, but the whole offer is kept so dismissing the prompt
        // skips reparsing.
        if (offer.platform == Platform.BILIBILI && shouldAskBilibiliLogin()) {
            pendingClipboardOffer = offer
            pendingBilibiliUrl = offer.url
            bilibiliLoginPrompt.value = true
            return
        }
        publishClipboardOffer(offer)
    }

    private fun publishClipboardOffer(offer: ClipboardOffer) {
        val info = offer.info
        // The post is published before history is computed; the repository's tweets flow then
        // reaches the init collector as well.
        repo.publishTweet(info)
        viewModelScope.launch(Dispatchers.IO) {
            val existing = alreadyDownloaded(info)
            downloaded.value = downloaded.value + (info.id to existing)
            info.medias.filterNot { it.index in existing }.forEach { repo.startDownload(info, it) }
            trackParse(info)
        }
    }

    fun dismissClipboardOffer() {
        clipboardOffer.value = null
    }

    /** 返回该帖已下载媒体 index → 本地 Uri（解析失败时为 null）；无 key 或查不到记录则对应条目省略。 */
    private fun alreadyDownloaded(info: TweetInfo): Map<Int, Uri?> {
        // Media whose download key is blank or has no history entry are left out.
        return info.medias.mapNotNull { media ->
            val key = repo.downloadKey(info, media)
            if (key.isBlank()) return@mapNotNull null
            val entry = repo.historyEntry(key) ?: return@mapNotNull null
            // An unparsable `localUri` still keeps its index as a key with a null value, so that
            // media counts as downloaded.
            media.index to runCatching { Uri.parse(entry.localUri) }.getOrNull()
        }.toMap()
    }

    private fun trackParse(info: TweetInfo) {
        // `account` falls back to `authorName`; blank account or post time is sent as null.
        val account = info.screenName.ifBlank { info.authorName }
        Analytics.track(
            "parse_paste",
            "link" to Analytics.postLink(info.platform, info.screenName, info.id),
            "platform" to Analytics.platformSlug(info.platform),
            "account" to account.ifBlank { null },
            "post_time" to info.createdAt?.ifBlank { null },
        )
    }

    fun deleteJob(jobId: String) {
        repo.deleteJob(jobId)
    }
    fun togglePause(jobId: String) {
        repo.togglePause(jobId)
    }
    fun retryJob(jobId: String) {
        repo.retryDownload(jobId)
    }

    fun dismissError() { parseError.value = null }

    private fun isLoginRequired(e: Exception): Boolean {
        if (e is XApiClient.ApiException) {
            // Only 401 and 403 from the X API client count as a login requirement.
            return e.code == 403 || e.code == 401
        }
        return false
    }

    private fun friendly(e: Exception, platform: Platform): String {
        val name = PlatformNames.of(platform)
        // Order matters here: `ConnectException` is a `SocketException`, and the socket exceptions
        // are `IOException`s. The more specific cases must come first, or they would get the
        // generic network message.
        return when (e) {
            is XiaohongshuException -> ValbeRoApp.instance.getString(e.messageRes)
            is XApiClient.ApiException -> when (e.code) {
                403, 401 -> if (platform == Platform.X) ValbeRoApp.instance.getString(R.string.error_access_limited) else ValbeRoApp.instance.getString(R.string.error_access_limited_platform)
                429 -> ValbeRoApp.instance.getString(R.string.error_rate_limited)
                404 -> ValbeRoApp.instance.getString(R.string.error_not_found)
                else -> ValbeRoApp.instance.getString(R.string.error_parse_failed, e.code, e.message)
            }
            // 加载超时
            is SocketTimeoutException -> if (platform == Platform.X) ValbeRoApp.instance.getString(R.string.error_timeout) else ValbeRoApp.instance.getString(R.string.error_timeout_platform, name)
            // DNS 解析失败
            is UnknownHostException -> if (platform == Platform.X) ValbeRoApp.instance.getString(R.string.error_dns) else ValbeRoApp.instance.getString(R.string.error_dns_platform, name)
            // TCP 连接失败
            is ConnectException -> if (platform == Platform.X) ValbeRoApp.instance.getString(R.string.error_connect) else ValbeRoApp.instance.getString(R.string.error_connect_platform, name)
            // 连接在通信途中被中断
            is SocketException -> ValbeRoApp.instance.getString(R.string.err_connection_aborted)
            // 其他网络 I/O 错误
            is IOException -> ValbeRoApp.instance.getString(R.string.err_network_io)
            else -> ValbeRoApp.instance.getString(R.string.error_unknown)
        }
    }
}
