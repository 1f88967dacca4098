/*
 * Turns pasted links into parsed post records and runs one download job per media item on a
 * background scope, publishing both lists as StateFlows. startDownload adds a job row, and a
 * coroutine then picks a path: a single GET for photos, separate DASH tracks, a direct MP4, or HLS
 * segments. Every path reports through mark, which rewrites the job list and re-sorts posts
 * whenever a job stops being active. Cancel and pause are plain per-job map flags that the
 * downloader polls through onPauseCheck, while byte counts go through reportBytes into a per-job
 * SpeedTracker. Resume data sits in progress.json inside each job's cache directory, and finished
 * files go through saveResult, which writes the gallery entry, history, source tag and analytics
 * event.
 */
package com.valbero.app.data

import android.content.Context
import com.valbero.app.R
import com.valbero.app.ValbeRoApp
import com.valbero.app.util.Analytics
import com.valbero.app.util.DownloadPrefs
import com.valbero.app.util.PlatformNames
import com.valbero.app.util.TweetUrl
import java.io.File
import java.io.IOException
import java.net.ConnectException
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit
import org.json.JSONArray
import org.json.JSONObject

/** 解析 + 分段下载 + 合并/换流重封装，进度经 StateFlow 暴露。 */
class DownloadRepository(
    private val context: Context,
    private val api: XApiClient,
    private val loginStore: LoginStore,
) {
    /**
     * Resolved again on every access; the cast assumes the application object is an ValbeRoApp and
     * throws ClassCastException otherwise.
     */
    private val app: ValbeRoApp get() = context.applicationContext as ValbeRoApp
    /**
     * Shares the application's OkHttp client, so downloads reuse its connection pool and settings.
     */
    private val downloader = HlsDownloader(app.okHttp)
    /** 下载/解析任务的长生命周期作用域。 */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * Newest first, and at most one entry per post id, because publishTweet and parseTweet filter
     * out the old id before prepending.
     */
    private val _tweets = MutableStateFlow<List<TweetInfo>>(emptyList())
    val tweets: StateFlow<List<TweetInfo>> = _tweets.asStateFlow()

    /** 进度按「推文ID_媒体序号」键控：同一推文多张图/多段视频各自独立显示进度。 */
    internal val _jobs = MutableStateFlow<List<DownloadJob>>(emptyList())
    /**
     * Read-only view for observers; all writes go through _jobs, mostly via mark.
     */
    val jobs: StateFlow<List<DownloadJob>> = _jobs.asStateFlow()

    /** 下载去重库：原图与视频共用「链接 → 保存名/时间」数据库，命中即跳过。 */
    val history = DownloadHistoryStore(context)

    /** 待下载任务快照：未完成的推文快照与原始链接，可在之后续下。 */
    val pendingTasks = PendingTasksStore(context)

    /** 已保存文件名 → 来源平台。 */
    val sourceTags = SourceTagStore(context)

    /** 残留临时目录的超期阈值：7 天。 */
    private val staleTempMs = 7L * 24 * 3600_000

    /**
     * Runs at this point in construction, so staleTempMs above is already set; if the init block
     * moved above that field, the threshold would still be 0 and the cutoff would equal "now",
     * deleting every cached job directory, including resumable ones.
     */
    init {
        pruneAbandonedTempDirs()
    }

    /** 推文 id → 解析时使用的原始链接。 */
    private val sourceUrls = ConcurrentHashMap<String, String>()


    /** 取消标记键控（同样带媒体序号），取消单个不影响同推文其它任务。 */
    private val cancelFlags = ConcurrentHashMap<String, Boolean>()
    /** 暂停请求标记——下载协程在暂停检查点读取后挂起。 */
    private val pauseRequested = ConcurrentHashMap<String, Boolean>()
    /** 每个任务私有的测速状态（速度 = 两次采样间字节差/时间差）。 */
    private val speedTrackers = ConcurrentHashMap<String, SpeedTracker>()
    /** 每个任务当前流的累计字节基线，用于求本次回调的增量。 */
    private val lastStreamBytes = ConcurrentHashMap<String, Long>()
    /** 每任务累计下载字节（跨重试/分片连续递增），测速的依据。 */
    private val jobTotalBytes = ConcurrentHashMap<String, Long>()

    /** 图片全局并发闸门：最多 3 张同时下载。 */
    private val photoSlots = Semaphore(3)

    /** `<name>_<推文id末8位>[_<媒体序号+1>].<ext>`；同一推文多个媒体时带序号区分。 */
    fun filenameFor(tweet: TweetInfo, mediaIndex: Int, ext: String = "mp4"): String {
        // Two platforms prefer the display name over the handle, and all others prefer the handle;
        // each falls back to the other when blank.
        val raw = when (tweet.platform) {
            Platform.WEIBO, Platform.XIAOHONGSHU -> tweet.authorName.ifBlank { tweet.screenName }
            else -> tweet.screenName.ifBlank { tweet.authorName }
        }
        // isLetterOrDigit is Unicode-aware, so non-Latin names survive while spaces and
        // punctuation are dropped; for example, "a b!c" becomes "abc". The result is capped at 28
        // characters.
        val safe = raw.filter { it.isLetterOrDigit() || it == '_' || it == '-' || it == '.' }.take(28)
        // For example, handle "abc", id "1234567890123", two media and index 0 give
        // "abc_67890123_1.mp4". If the filtered name is empty, the result is "67890123_1.mp4".
        return buildString {
            if (safe.isNotBlank()) append(safe).append("_")
            append(tweet.id.takeLast(8))
            // Single-media posts get no suffix, and the suffix is index + 1, so it counts from 1.
            if (tweet.mediaCount > 1) append("_").append(mediaIndex + 1)
            append(".").append(ext)
        }
    }

    /** 原图文件名：扩展名按 [PhotoMedia.extHint]。 */
    fun imageFilenameFor(tweet: TweetInfo, photo: PhotoMedia): String =
        filenameFor(tweet, photo.index, photo.extHint)

    /**
     * 下载去重键：X 视频=最佳 MP4 变体 URL（无则 m3u8 URL），X 原图=图 URL；
     * 其它平台按【平台:推文id:媒体序号】合成。
     */
    fun downloadKey(tweet: TweetInfo, item: TweetMedia): String =
        if (tweet.platform != Platform.X) "${tweet.platform.name.lowercase()}:${tweet.id}:${item.index}"
        else when (item) {
            is TweetMedia.Video -> item.media.bestMp4?.url ?: item.media.m3u8?.url ?: ""
            is TweetMedia.Photo -> item.media.url
        }

    /** 该媒体是否已存在下载记录。 */
    fun isDownloaded(urlKey: String): Boolean = history.isDownloaded(urlKey)
    /** 取下载记录；无记录 → null。 */
    fun historyEntry(urlKey: String): HistoryRecord? = history.find(urlKey)
    /**
     * Wipes every dedup record, so items already saved will be treated as not downloaded
     * afterwards.
     */
    fun clearHistory() = history.clear()

    /**
     * Platform.X-only path that fetches by id directly; unlike parseLinkQuiet, it records no
     * source link, so snapshots taken later carry a null source URL.
     */
    suspend fun parseTweet(tweetId: String, includeImages: Boolean = false): TweetInfo {
        val json = api.fetchTweet(tweetId)
        val info = TweetParser.parse(tweetId, json, includeImages)
        // Prepends the result and drops any older entry with the same id, keeping the list unique.
        _tweets.value = listOf(info) + _tweets.value.filter { it.id != tweetId }
        return info
    }

    /** 通用平台解析入口：按 [PlatformLink] 路由分发到各平台客户端，结果置顶到解析列表。 */
    suspend fun parseLink(raw: String, includeImages: Boolean = false): TweetInfo {
        // Any routing or client failure propagates before publishTweet runs, so a failed parse
        // leaves the list unchanged.
        val info = parseLinkQuiet(raw, includeImages)
        // 总是置顶最新解析（同链接重解析：替换旧结果）。
        publishTweet(info)
        // Returns the same object that was published, so callers can start downloads from it
        // directly.
        return info
    }

    /** 同 [parseLink] 但 **不** 写入会话解析列表。 */
    suspend fun parseLinkQuiet(raw: String, includeImages: Boolean = false): TweetInfo {
        // An unroutable link is raised as a 404 ApiException, so friendlyError shows the not-found
        // message instead of a generic one.
        val route = PlatformLink.route(raw) ?: throw XApiClient.ApiException(404, "unsupported link")
        val info = when (route.platform) {
            Platform.WEIBO       -> WeiboClient.fetch(app.okHttp, route.url, includeImages)
            Platform.XIAOHONGSHU -> XiaohongshuClient.fetch(app.okHttp, route.url, includeImages)
            Platform.X           -> {
                // Uses the router's post id when it has one, and otherwise parses the URL; if both
                // fail, it raises another 404.
                val postId = route.postId ?: TweetUrl.parse(route.url) ?: throw XApiClient.ApiException(404, "no post id")
                val json = api.fetchTweet(postId)
                TweetParser.parse(postId, json, includeImages)
            }
            Platform.DOUYIN      -> DouyinClient.fetch(app.okHttp, route.url, includeImages)
            Platform.KUAISHOU    -> KuaishouClient.fetch(app.okHttp, route.url, includeImages)
            Platform.TIKTOK      -> TiktokClient.fetch(app.okHttp, route.url, includeImages)
            Platform.BILIBILI    -> {
                // 有登录态就带上 Cookie。
                val bili = app.bilibiliLoginStore.session.value
                // The cookie header is null when no session exists, so anonymous requests remain
                // possible.
                BilibiliClient.fetch(app.okHttp, route.url, includeImages, bili?.cookieHeader)
            }
            Platform.TOUTIAO     -> ByteVideoClient.fetch(app.okHttp, route.url, Platform.TOUTIAO, includeImages)
            Platform.XIGUA       -> ByteVideoClient.fetch(app.okHttp, route.url, Platform.XIGUA, includeImages)
            Platform.ACFUN       -> AcfunClient.fetch(app.okHttp, route.url, includeImages)
            Platform.PINTEREST   -> PinterestClient.fetch(app.okHttp, route.url, includeImages)
            Platform.BLUESKY     -> BlueskyClient.fetch(app.okHttp, route.url, includeImages)
            Platform.HAIKAN      -> HaokanClient.fetch(app.okHttp, route.url, includeImages)
        }
        // Keyed by the parsed id rather than the link, so re-parsing a post replaces its source;
        // the map lives only in memory.
        sourceUrls[info.id] = raw // 记下原始链接，写入待下载快照时使用
        return info
    }

    /** 把结果置顶到解析列表，覆盖同 id 旧行。 */
    fun publishTweet(info: TweetInfo) { _tweets.value = listOf(info) + _tweets.value.filter { it.id != info.id } }

    /** 下载历史键：取该序号媒体的 [downloadKey]，找不到媒体时用 [fallback]。 */
    private fun historyKey(tweet: TweetInfo, mediaIndex: Int, fallback: String): String {
        // Matches on the media's index field rather than list position, and falls back when no
        // media carries that index.
        val item = tweet.medias.firstOrNull { it.index == mediaIndex }
        return item?.let { downloadKey(tweet, it) } ?: fallback
    }

    /** 按「媒体序号」建下载任务：视频走 HLS/MP4，原图走单请求。同一任务已存在则忽略。 */
    fun startDownload(tweet: TweetInfo, item: TweetMedia) {
        val mediaIndex = item.index
        // A job id is "<postId>_<mediaIndex>", such as "123_0". Any existing row with that id,
        // including finished ones not yet cleared, makes the call a no-op.
        val jobId = "${tweet.id}_$mediaIndex"
        if (_jobs.value.any { it.id == jobId }) return
        // 记下待下载快照，便于之后恢复。
        pendingTasks.put(tweet, sourceUrlOf(tweet))
        // Arguments are positional: the photo label is set only for photos, the phase starts as
        // Analyzing, and progress and segment counts start at zero.
        _jobs.value = _jobs.value + DownloadJob(jobId, mediaIndex, if (item.isPhoto) "原图" else null, DownloadPhase.Analyzing, 0f, 0, 0, null, null)
        // Drops speed state left by an earlier run under the same id, so the first sample sets a
        // fresh baseline.
        speedTrackers.remove(jobId); jobTotalBytes.remove(jobId); lastStreamBytes.remove(jobId)
        // 拉起前台服务（通知栏进度）。
        DownloadService.start(context)
        // The scope uses a SupervisorJob, so one failing job never cancels sibling downloads.
        scope.launch {
            try {
                when (item) {
                    is TweetMedia.Photo -> runPhotoDownload(jobId, tweet, item.media)
                    is TweetMedia.Video -> runDownload(jobId, tweet, item.media)
                }
                // The temp directory is removed only on success or cancel; errors keep it so a
                // retry can reuse progress.json and finished segments.
                cleanupTemp(jobId)
                // Runs after this job is marked Done, so the all-done check can include it.
                pruneSnapshotIfComplete(tweet.id)
            } catch (e: HlsDownloader.CancelledException) {
                // This clause must stay above the Exception clause; otherwise a user cancel would
                // be shown as an error.
                mark(jobId) { it.copy(phase = DownloadPhase.Cancelled) }
                cleanupTemp(jobId)
            } catch (e: Exception) {
                // The raw exception is turned into a platform-aware message so the row shows
                // readable text.
                mark(jobId) { it.copy(phase = DownloadPhase.Error, error = friendlyError(e, tweet.platform)) }
            }
        }
    }

    /**
     * Sets both the UI flag on the row and the map flag that onPauseCheck and the segment loops
     * poll; the coroutine stops only at its next check.
     */
    fun cancel(jobId: String) {
        _jobs.value = _jobs.value.map { if (it.id == jobId) it.copy(cancelled = true) else it }
        cancelFlags[jobId] = true
    }

    /** 移除记录——取消任务 + 删除对应下载历史 + 清临时目录。 */
    fun deleteJob(jobId: String) {
        // Only a running job needs the cancel flag, which its run clears as it ends; a finished
        // job's flag would cancel a later download of the same media at its first checkpoint.
        val running = _jobs.value.any { it.id == jobId && it.isActive }
        if (running) cancel(jobId) else cancelFlags.remove(jobId)
        _jobs.value = _jobs.value.filterNot { it.id == jobId }
        history.removeByJobId(jobId)
        // Removes partial files and progress.json, so a later start of the same media begins from
        // scratch.
        tempDir(jobId).deleteRecursively()
        // 该推文已无任何任务时，一并移除待下载快照。
        val tweetId = jobId.substringBeforeLast('_')
        // The snapshot is dropped only when no job for the post remains, so deleting one of
        // several items keeps the others restorable.
        if (_jobs.value.none { it.id.startsWith("${tweetId}_") }) pendingTasks.remove(tweetId)
    }

    /** 重试：移除旧任务、清掉该任务的状态后，用同一媒体重新入队。 */
    fun retryDownload(jobId: String) {
        // Does nothing for an unknown id.
        val job = _jobs.value.firstOrNull { it.id == jobId } ?: return
        val sep = jobId.lastIndexOf('_')
        // A separator at position 0 or missing means the id has no post part, so there is nothing
        // to rebuild.
        if (sep <= 0) return
        val tweetId = jobId.substring(0, sep)
        val tweet = _tweets.value.firstOrNull { it.id == tweetId }
        // Looks up the media whose index is the job's mediaIndex, as startDownload numbered it.
        val item = tweet?.medias?.firstOrNull { it.index == job.mediaIndex }
        if (tweet == null || item == null) {
            // 推文或媒体已不在列表中：只移除该任务。
            _jobs.value = _jobs.value.filterNot { it.id == jobId }
            return
        }
        // The old row must go first, because startDownload ignores an id that is still present.
        _jobs.value = _jobs.value.filterNot { it.id == jobId }
        // Clears a leftover cancel flag; otherwise the new run would throw at its first
        // checkpoint.
        cancelFlags.remove(jobId); pauseRequested.remove(jobId)
        speedTrackers.remove(jobId); jobTotalBytes.remove(jobId); lastStreamBytes.remove(jobId)
        startDownload(tweet, item)
    }

    /** 暂停 / 继续（仅下载中的任务）。下载协程在暂停检查点读到 pauseRequested 后挂起；
     *  继续时重置测速与字节基线，避免把停顿时间算进速度。 */
    fun togglePause(jobId: String) {
        // Unknown ids are ignored.
        val job = _jobs.value.firstOrNull { it.id == jobId } ?: return
        // A paused job keeps phase Downloading, so the same call can resume it; jobs in other
        // phases cannot toggle.
        if (job.phase != DownloadPhase.Downloading) return
        if (job.paused) {
            pauseRequested[jobId] = false
            // Resets the speed baselines so the pause gap is not averaged into the next speed
            // reading.
            speedTrackers.remove(jobId); jobTotalBytes.remove(jobId); lastStreamBytes.remove(jobId)
            // Clearing the request makes the polling loop in onPauseCheck exit within one 80 ms
            // tick.
            mark(jobId) { it.copy(paused = false, speedBytesPerSec = 0L) }
        } else {
            // Takes effect only when the downloader next calls onPauseCheck, so bytes already in
            // flight may still arrive.
            pauseRequested[jobId] = true
            mark(jobId) { it.copy(paused = true, speedBytesPerSec = 0L) }
        }
    }

    /** 清除已结束（完成/失败/取消）的条目。 */
    fun clearFinished() {
        // Keeps active rows, including paused ones, and drops only rows that reached a terminal
        // phase.
        _jobs.value = _jobs.value.filter { it.phase != DownloadPhase.Done && it.phase != DownloadPhase.Error && it.phase != DownloadPhase.Cancelled }
    }

    // ------- 进度与速度采样 -------

    /** 新流的字节计数从 0 起——重置流基线（累计总量保留，测速跨重试连续）。 */
    private fun resetStreamBaseline(jobId: String) { lastStreamBytes[jobId] = 0L }

    /** 由流累计字节计算本次增量并累加到任务总量；返回该任务当前平滑速度（B/s）。 */
    private fun reportBytes(jobId: String, streamCumulative: Long): Long {
        // Zero or negative cumulative counts leave the baseline untouched and report zero speed.
        if (streamCumulative <= 0) return 0L
        // For example, a baseline of 1000 and a cumulative of 1500 give a delta of 500. If a new
        // stream starts at 0 without resetStreamBaseline, a cumulative of 200 gives 0 instead of a
        // negative value.
        val delta = (streamCumulative - (lastStreamBytes[jobId] ?: 0L)).coerceAtLeast(0)
        lastStreamBytes[jobId] = streamCumulative
        val newTotal = (jobTotalBytes[jobId] ?: 0L) + delta
        jobTotalBytes[jobId] = newTotal
        // Feeds the running job total rather than the stream count, so speed stays continuous
        // across retries and tracks.
        return speedTrackers.getOrPut(jobId) { SpeedTracker() }.update(newTotal)
    }

    /** 暂停检查点，供 [HlsDownloader] 调用：已取消则抛出；有暂停请求则标记 paused 并每 80ms
     *  轮询，直至继续（清除 paused）或取消（抛出）。 */
    private fun onPauseCheck(jobId: String): suspend () -> Unit = {
        if (cancelFlags[jobId] == true) throw HlsDownloader.CancelledException()
        if (pauseRequested[jobId] == true) {
            // Marks the row paused from inside the worker, which also covers a pause requested
            // before the row was updated.
            mark(jobId) { it.copy(paused = true) }
            while (pauseRequested[jobId] == true) {
                // Polls every 80 ms; delay is cancellable, so cancelling the scope also ends the
                // wait.
                delay(80)
                if (cancelFlags[jobId] == true) throw HlsDownloader.CancelledException()
            }
            // Unpausing the row here matches the state togglePause already set when resuming.
            mark(jobId) { it.copy(paused = false) }
        }
    }

    // ------- 下载 -------

    /** 图片走单 GET 存图：有进度条 + 全局并发上限（[photoSlots]）。 */
    internal suspend fun runPhotoDownload(jobId: String, tweet: TweetInfo, photo: PhotoMedia) {
        // The permit is held through download and save, so at most three photos are in progress;
        // others wait here in the Analyzing phase.
        photoSlots.withPermit {
            // Catches a cancel that happened while the job was waiting for a permit.
            if (cancelFlags[jobId] == true) throw HlsDownloader.CancelledException()
            // Same per-job cache directory that cleanupTemp and deleteJob remove.
            val dir = tempDir(jobId).apply { mkdirs() }
            val tmp = File(dir, "source.bin")
            mark(jobId) { it.copy(phase = DownloadPhase.Downloading, progress = 0f, totalSegments = 1) }
            resetStreamBaseline(jobId)
            // existingBytes is always 0, so photos never resume and restart from the first byte.
            downloader.downloadToFileResumable(
                url = photo.url, dest = tmp, existingBytes = 0L,
                onProgress = { got, total ->
                    if (total > 0L) {
                        val speed = reportBytes(jobId, got)
                        mark(jobId) { it.copy(progress = got.toFloat() / total, speedBytesPerSec = speed) }
                    }
                },
                onPause = onPauseCheck(jobId),
            )
            // An empty file fails the job with a readable message that friendlyError passes
            // through, because it is an IllegalStateException.
            if (tmp.length() <= 0L) throw IllegalStateException(context.getString(R.string.err_image_empty))

            mark(jobId) { it.copy(phase = DownloadPhase.Saving, progress = 1f) }
            // The extension and MIME type come from the downloaded bytes, so the saved name can
            // differ from extHint.
            val (ext, mime) = MediaSaver.sniffImage(tmp)
            val name = filenameFor(tweet, photo.index, ext)
            val uri = MediaSaver.saveImage(context, tmp, name, mime)
            // A null uri means the gallery write failed, which leads to the throw with
            // MediaSaver's last error appended.
            if (uri != null) {
                sourceTags.put(name, tweet.platform)
                mark(jobId) { it.copy(phase = DownloadPhase.Done, resolution = "原图", outputUri = uri, doneAt = System.currentTimeMillis()) }
                // History failures are swallowed, because the row is already Done and the file
                // already saved.
                runCatching {
                    history.add(HistoryRecord(
                        id = "$jobId-${System.currentTimeMillis()}", tweetId = tweet.id,
                        urlKey = historyKey(tweet, photo.index, photo.url), fileName = name, localUri = uri.toString(),
                        resolution = listOfNotNull(photo.width, photo.height).takeIf { it.size == 2 }?.joinToString("×"),
                        sizeBytes = tmp.length(), status = "done", downloadedAt = System.currentTimeMillis(),
                    ))
                }
                // Sent only after a successful save; blank account or post time become null.
                Analytics.track(
                    "download_success",
                    "link" to Analytics.postLink(tweet.platform, tweet.screenName, tweet.id),
                    "platform" to Analytics.platformSlug(tweet.platform),
                    "account" to tweet.screenName.ifBlank { tweet.authorName }.takeUnless { it.isBlank() },
                    "post_time" to tweet.createdAt?.takeUnless { it.isBlank() },
                    "file_size" to tmp.length(),
                    "media_type" to "photo",
                )
            } else throw IllegalStateException(context.getString(R.string.err_save_failed) + MediaSaver.lastError.takeIf { !it.isNullOrBlank() }?.let { "：$it" }.orEmpty())
        }
    }

    /**
     * Chooses between DASH, HLS and direct MP4 based on available tracks and resolution, then
     * delegates.
     */
    internal suspend fun runDownload(jobId: String, tweet: TweetInfo, media: VideoMedia) {
        val jobDir = tempDir(jobId).apply { mkdirs() }

        // 读上次的进度文件，命中则续传而非从头下。
        val resume = readResume(jobId)

        val mp4 = media.bestMp4
        // With no MP4, its pixel count is 0, so any parsed HLS stream with a resolution wins.
        val mp4Pixels = mp4?.pixels ?: 0

        val hlsMasterUrl = media.m3u8?.url

        // DASH 分轨：有独立音轨时，最高档视频轨 + 最佳音轨分别下载再合并。
        if (mp4 != null && media.audioVariants.isNotEmpty()) {
            downloadSeparateDash(jobId, tweet, media, mp4)
            return
        }

        var hlsPixels = 0
        var masterText: String? = null
        if (hlsMasterUrl != null) {
            // A failed master fetch is swallowed, which leaves hlsPixels at 0 so a direct MP4 is
            // tried instead.
            masterText = try { api.getText(hlsMasterUrl) } catch (e: Exception) { null }
            if (masterText != null) {
                val m = M3U8Parser.parseMaster(masterText, hlsMasterUrl)
                val v = M3U8Parser.pickBestStream(m)
                // For example, a 1280×720 stream gives 921600; a missing dimension counts as 0.
                if (v != null) hlsPixels = (v.resolutionW ?: 0) * (v.resolutionH ?: 0)
            }
            // m3u8 最佳档像素高于直链 MP4 时走 HLS。
            if (hlsPixels > mp4Pixels) {
                // Passes the already fetched master text so downloadHls does not request it again.
                downloadHls(jobId, tweet, media, jobDir, masterText, resume)
                return
            }
        }
        mp4?.let {
            downloadDirectMp4(jobId, tweet, it, resume)
            return
        }
        // Reached only when there is no MP4; without an m3u8 either, nothing can be downloaded.
        if (hlsMasterUrl == null) throw IllegalStateException(context.getString(R.string.err_no_download_url))
        // masterText can still be null here after a failed fetch, in which case downloadHls
        // fetches again and lets that failure propagate.
        downloadHls(jobId, tweet, media, jobDir, masterText, resume)
    }

    // ------- DASH 分轨下载（视频轨 + 独立音轨 → 合并）-------

    /** 分别下载视频轨与音轨（各占一半进度），再合并为一个 MP4 并保存。 */
    private suspend fun downloadSeparateDash(
        jobId: String, tweet: TweetInfo, media: VideoMedia, video: MediaVariant,
    ) {
        // Callers check audioVariants first, but bestAudio can still be null, which fails with the
        // no-stream message.
        val audio = media.bestAudio ?: throw IllegalStateException(context.getString(R.string.err_no_stream))
        val tmpDir = tempDir(jobId).apply { mkdirs() }
        // Uses the smaller side so portrait and landscape match; 1920×1080 and 1080×1920 both give
        // "1080p".
        val videoHeight = listOfNotNull(video.resW, video.resH).minOrNull()
        val resLabel = videoHeight?.let { "${it}p" } ?: "高清"
        val videoFile = File(tmpDir, "dash_video.mp4")
        val audioFile = File(tmpDir, "dash_audio.mp4")
        val merged = File(tmpDir, "merged.mp4")

        // totalSegments is 2 here, meaning the two tracks rather than HLS segments.
        mark(jobId) { it.copy(resolution = resLabel, phase = DownloadPhase.Downloading, progress = 0f, doneSegments = 0, totalSegments = 2) }

        // 视频轨——主链失败时依次试备用链接，见 [downloadDashStream]。
        downloadDashStream(jobId, dashUrls(video), videoFile, progressBase = 0f, progressSpan = 0.5f, doneBefore = 0)
        // Counts the video track as done before the audio track starts.
        mark(jobId) { it.copy(doneSegments = 1) }

        // 音轨
        downloadDashStream(jobId, dashUrls(audio), audioFile, progressBase = 0.5f, progressSpan = 0.5f, doneBefore = 1)

        mark(jobId) { it.copy(phase = DownloadPhase.Merging, progress = 1f, doneSegments = 2, totalSegments = 2) }
        // Removes a stale merged file from an earlier attempt before muxing.
        if (merged.exists()) merged.delete()
        // Combines the two fragmented MP4 tracks into one container file.
        Mp4Muxer.muxFmp4(videoFile, audioFile, merged)

        mark(jobId) { it.copy(phase = DownloadPhase.Saving) }
        // The job's media index is read back from the row so the file name and history key match
        // startDownload.
        saveResult(jobId, tweet, merged, mediaIndexOf(jobId), video.url, resLabel)
        // Deleted after the save; cleanupTemp later removes merged.mp4 with the directory.
        videoFile.delete(); audioFile.delete() // merged 留在临时目录
    }

    /** DASH 变体的完整候选 URL（主链 + 备用链），去空、去重，https 优先。 */
    private fun dashUrls(variant: MediaVariant): List<String> =
        (listOf(variant.url) + variant.backupUrls).filter { it.isNotBlank() }.distinct().sortedBy { if (it.startsWith("https://")) 0 else 1 }

    /**
     * 单条 DASH 轨下载（视频轨/音频轨共用）：逐候选 URL 尝试，取消即抛、
     * 失败换下一链。每次尝试前先删半下文件。
     */
    private suspend fun downloadDashStream(
        jobId: String, urls: List<String>, dest: File,
        progressBase: Float, progressSpan: Float, doneBefore: Int,
    ) {
        // Stays null only if the candidate list is empty.
        var lastError: Exception? = null
        for (candidate in urls) {
            try {
                // Deletes partial bytes from a failed candidate, since every attempt starts at
                // offset 0.
                if (dest.exists()) dest.delete()
                // A new stream counts from zero, so the baseline is reset to avoid a zero delta
                // after a failover.
                resetStreamBaseline(jobId)
                // Progress is base + fraction × span; for the audio track, half done gives 0.5 +
                // 0.5 × 0.5 = 0.75.
                downloader.downloadToFileResumable(candidate, dest, 0L,
                    onProgress = { got, total ->
                        val speed = reportBytes(jobId, got)
                        val frac = if (total > 0L) got.toFloat() / total else 0f
                        mark(jobId) { it.copy(progress = progressBase + frac * progressSpan, doneSegments = doneBefore, speedBytesPerSec = speed) }
                    },
                    onPause = onPauseCheck(jobId),
                )
                // The first successful candidate ends the method.
                return
            } catch (e: HlsDownloader.CancelledException) {
                // Cancellation is rethrown at once instead of moving to a backup link.
                throw e // 取消不再试备用链
            } catch (e: Exception) {
                // Only the last failure is kept and rethrown after every candidate fails.
                lastError = e
            }
        }
        // With no candidates at all, the no-stream message is used.
        throw lastError ?: IllegalStateException(context.getString(R.string.err_no_stream))
    }

    // ------- 直链 MP4：流式下载 + 按已下字节做 Range 续传 -------

    private suspend fun downloadDirectMp4(jobId: String, tweet: TweetInfo, v: MediaVariant, resume: ResumeState?) {
        // Reuses the job directory, so a previous source.mp4 may still be there for resuming.
        val dir = tempDir(jobId).apply { mkdirs() }
        // Labels by the shorter side, such as "720p", or falls back to "MP4" when size is unknown.
        val label = listOfNotNull(v.resW, v.resH).minOrNull()?.let { "${it}p" } ?: "MP4"
        mark(jobId) { it.copy(resolution = label, phase = DownloadPhase.Downloading, progress = 0f, totalSegments = 1) }

        val dest = File(dir, "source.mp4")
        // 断点仅对「同一直链」的首次尝试生效；否则删掉旧文件从头下。
        val urls = (listOf(v.url) + v.backupUrls)
            .filter { it.startsWith("http://") || it.startsWith("https://") }.distinct()
        var lastError: Exception? = null
        for ((i, candidate) in urls.withIndex()) {
            // Resumes only on the first candidate, only when the saved record is of type "direct"
            // for this same URL, and only when the partial file exists; resuming a 4 MB file, for
            // instance, starts at 4194304.
            val startAt = if (i == 0 && resume != null && resume.type == "direct" &&
                resume.directUrl == v.url && dest.exists()
            ) dest.length() else {
                // Any other case deletes the partial file, because bytes from a different URL
                // cannot be appended.
                if (dest.exists()) dest.delete()
                0L
            }
            // Reset per attempt so a failover stream is measured from its own zero.
            resetStreamBaseline(jobId)
            // Records the direct link so a later run of this job can resume the partial file.
            writeResume(jobId, ResumeState("direct", videoUrls = null, audioUrls = null, directUrl = candidate, directOffset = startAt))
            try {
                downloader.downloadToFileResumable(candidate, dest, startAt,
                    onProgress = { got, total ->
                        if (total > 0L) {
                            // Progress divides got by total, so got includes the resumed prefix;
                            // subtracting startAt keeps old bytes out of the speed reading.
                            val streamBytes = (got - startAt).coerceAtLeast(0)
                            val speed = reportBytes(jobId, streamBytes)
                            mark(jobId) { it.copy(progress = got.toFloat() / total, speedBytesPerSec = speed) }
                        }
                    },
                    onPause = onPauseCheck(jobId),
                )
                // Clears any error from an earlier candidate so the checks below see success.
                lastError = null; break
            } catch (e: HlsDownloader.CancelledException) {
                throw e // 取消不再试备用链
            } catch (e: Exception) {
                lastError = e // 失败 → 试下一条链接
            }
        }
        // An apparent success still fails if the file is missing or empty.
        if (lastError != null || !dest.exists() || dest.length() <= 0L) {
            throw lastError ?: IllegalStateException(context.getString(R.string.err_no_stream))
        }

        mark(jobId) { it.copy(phase = DownloadPhase.Saving, progress = 1f) }
        saveResult(jobId, tweet, dest, mediaIndexOf(jobId), v.url, label)
        // Removes the resume record only after the gallery save succeeds.
        resumeFile(jobId).delete() // 保存成功后删除续传记录
    }

    // ------- HLS 下载 + 分片续传 -------

    private suspend fun downloadHls(
        jobId: String, tweet: TweetInfo, media: VideoMedia, tempDir: File,
        masterTextOverride: String?, resume: ResumeState?,
    ) {
        // Fails early with a readable message when the post has no m3u8.
        val hlsUrl = media.m3u8?.url ?: throw IllegalStateException(context.getString(R.string.err_no_hls))
        mark(jobId) { it.copy(resolution = "解析清晰度…", phase = DownloadPhase.Analyzing) }

        // Reuses the master text from runDownload when available, saving one request.
        val masterText = masterTextOverride ?: api.getText(hlsUrl)
        val master = M3U8Parser.parseMaster(masterText, hlsUrl)
        // A null variant means the URL is treated as a media playlist itself, through the fallback
        // below.
        val variant = M3U8Parser.pickBestStream(master)
        // An audio rendition is looked up only through the chosen variant's audio group.
        val audioEntry = variant?.let { M3U8Parser.pickAudioGroup(master, it.audioGroupId) }

        val variantUrl = variant?.uri ?: hlsUrl
        // Segment URLs come back resolved against the variant URL.
        val videoPlaylist = M3U8Parser.parseMedia(api.getText(variantUrl), variantUrl)
        val videoSegments = videoPlaylist.segments
        // An empty playlist fails here, before any directory or resume state is touched.
        if (videoSegments.isEmpty()) throw IllegalStateException(context.getString(R.string.err_no_segments))

        // A missing or unmatched audio group leaves this null, giving a video-only download.
        val audioPlaylist = audioEntry?.uri?.let { M3U8Parser.parseMedia(api.getText(it), it) }
        // Falls back to the media's original size when the playlist declares no resolution.
        val w = variant?.resolutionW ?: media.origWidth
        val h = variant?.resolutionH ?: media.origHeight
        val resLabel = (listOfNotNull(w, h).minOrNull())?.let { "${it}p" } ?: "高清"
        // The total covers video and audio segments together, so the progress bar spans both
        // tracks.
        mark(jobId) {
            it.copy(
                resolution = resLabel, phase = DownloadPhase.Downloading,
                totalSegments = videoSegments.size + (audioPlaylist?.segments?.size ?: 0),
            )
        }

        // Polled by the segment downloaders between segments, alongside onPauseCheck.
        val cancelled = { cancelFlags[jobId] == true }
        val mergedMp4 = File(tempDir, "merged.mp4")

        // Fragmented MP4 playlists need an init segment and container-level joining, while TS
        // segments are passed to the muxer as a list.
        if (videoPlaylist.isFragmentedMp4) {
            // fMP4/CMAF：片段是 .m4s，需 init 段 + 容器级拼接。
            // A stored resume of the other type wipes the directory; the video and audio
            // directories must be created after this call, which is why they follow it.
            val prior = resetTempForType(jobId, "fmp4", resume)
            val videoDir = File(tempDir, "video").apply { mkdirs() }
            val audioDir = File(tempDir, "audio").apply { mkdirs() }
            // Segments already on disk with matching URLs are skipped by the downloader.
            val videoSkipSet = skipIndexes(prior?.videoUrls, videoSegments, videoDir, ".m4s")
            // Each track's byte counter starts from zero, so the baseline is reset per track.
            resetStreamBaseline(jobId)
            // Progress here counts only video segments, so the bar can reach 1 before audio starts
            // and then drop when the audio phase reports.
            val videoResult = downloader.downloadFmp4Segments(
                videoPlaylist.initSegment, videoSegments, videoDir, videoSkipSet,
                onProgress = { done, total, bytes ->
                    val speed = reportBytes(jobId, bytes)
                    mark(jobId) { it.copy(progress = done.toFloat() / total.coerceAtLeast(1), doneSegments = done, totalSegments = total, speedBytesPerSec = speed) }
                },
                isCancelled = cancelled,
                onPause = onPauseCheck(jobId),
            )
            // 视频轨分片下完后记进度，中断后可续。
            writeResume(jobId, ResumeState("fmp4", videoUrls = videoSegments, audioUrls = null, directUrl = null, directOffset = 0))

            // Stays null when there is no audio playlist, and the muxer then receives no audio
            // input.
            var audioStream: File? = null
            // Audio starts only after video is fully done, so the two tracks never download at the
            // same time.
            if (audioPlaylist != null) {
                // The record saved after the video track has null audio URLs, so an interruption
                // during audio resumes with nothing skipped.
                val audioSkipSet = skipIndexes(prior?.audioUrls, audioPlaylist.segments, audioDir, ".m4s")
                resetStreamBaseline(jobId)
                // Progress continues after the video count: with 100 video and 20 audio segments,
                // 10 audio done gives 110/120.
                val audioResult = downloader.downloadFmp4Segments(
                    audioPlaylist.initSegment, audioPlaylist.segments, audioDir, audioSkipSet,
                    onProgress = { done, total, bytes ->
                        val speed = reportBytes(jobId, bytes)
                        mark(jobId) { it.copy(progress = (videoSegments.size + done).toFloat() / (videoSegments.size + total).coerceAtLeast(1), doneSegments = videoSegments.size + done, totalSegments = videoSegments.size + total, speedBytesPerSec = speed) }
                    },
                    isCancelled = cancelled,
                    onPause = onPauseCheck(jobId),
                )
                // The init segment, when present, goes first so the joined file has its headers
                // before the media fragments.
                audioStream = downloader.concatSegments(
                    listOfNotNull(audioResult.initFile) + audioResult.segmentFiles,
                    File(tempDir, "audio_stream.mp4"),
                )
                // Written after audio completes so both segment lists are available for resuming.
                writeResume(jobId, ResumeState("fmp4", videoUrls = videoSegments, audioUrls = audioPlaylist.segments, directUrl = null, directOffset = 0))
            }

            // Checked again before the costly concat and mux steps.
            if (cancelled()) throw HlsDownloader.CancelledException()
            // Video is joined after audio, and right before muxing.
            val videoStream = downloader.concatSegments(
                listOfNotNull(videoResult.initFile) + videoResult.segmentFiles,
                File(tempDir, "video_stream.mp4"),
            )
            // Progress is forced to 1 because merging has no progress of its own.
            mark(jobId) { it.copy(phase = DownloadPhase.Merging, progress = 1f) }
            // A null audioStream produces a video-only output.
            Mp4Muxer.muxFmp4(videoStream, audioStream, mergedMp4)
        } else {
            // 传统 MPEG-TS。
            // Same wipe-on-type-change rule as the fMP4 branch.
            val prior = resetTempForType(jobId, "ts", resume)
            val videoDir = File(tempDir, "video").apply { mkdirs() }
            val audioDir = File(tempDir, "audio").apply { mkdirs() }
            // Same skip rule with the .ts extension.
            val videoSkipSet = skipIndexes(prior?.videoUrls, videoSegments, videoDir, ".ts")
            // Reset for the new video stream.
            resetStreamBaseline(jobId)
            val videoFiles = downloader.downloadSegments(videoSegments, videoDir,
                onProgress = { done, total, bytes ->
                    val speed = reportBytes(jobId, bytes)
                    val all = total + (audioPlaylist?.segments?.size ?: 0)
                    mark(jobId) { it.copy(progress = done.toFloat() / all.coerceAtLeast(1), doneSegments = done, totalSegments = all, speedBytesPerSec = speed) }
                },
                isCancelled = cancelled,
                onPause = onPauseCheck(jobId),
                skipSet = videoSkipSet,
            )
            // Recorded after video so an interrupted audio pass can still skip the video segments.
            writeResume(jobId, ResumeState("ts", videoUrls = videoSegments, audioUrls = null, directUrl = null, directOffset = 0))

            // Null unless an audio playlist exists.
            var audioFiles: List<File>? = null
            if (audioPlaylist != null) {
                // Can skip only when the saved record lists audio URLs, which happens after a full
                // audio pass.
                val audioSkipSet = skipIndexes(prior?.audioUrls, audioPlaylist.segments, audioDir, ".ts")
                // Reset for the new audio stream.
                resetStreamBaseline(jobId)
                audioFiles = downloader.downloadSegments(audioPlaylist.segments, audioDir,
                    onProgress = { done, total, bytes ->
                        val speed = reportBytes(jobId, bytes)
                        mark(jobId) { it.copy(progress = (videoFiles.size + done).toFloat() / (videoFiles.size + total).coerceAtLeast(1), doneSegments = videoFiles.size + done, totalSegments = videoFiles.size + total, speedBytesPerSec = speed) }
                    },
                    isCancelled = cancelled,
                    onPause = onPauseCheck(jobId),
                    skipSet = audioSkipSet,
                )
                // Stores both lists once audio is done.
                writeResume(jobId, ResumeState("ts", videoUrls = videoSegments, audioUrls = audioPlaylist.segments, directUrl = null, directOffset = 0))
            }

            // Checked again before the mux step.
            if (cancelled()) throw HlsDownloader.CancelledException()
            // Enters the merge phase with progress at 1.
            mark(jobId) { it.copy(phase = DownloadPhase.Merging, progress = 1f) }
            // Remuxes TS segments into the MP4 container; a null audio list means video-only.
            Mp4Muxer.mux(videoFiles, audioFiles, mergedMp4)
        }

        mark(jobId) { it.copy(phase = DownloadPhase.Saving) }
        // 下载记录键优先用 MP4 直链，其次 m3u8 地址。
        val recordKey = media.bestMp4?.url ?: media.m3u8?.url ?: variantUrl
        // Saved under the media index taken from the job row.
        saveResult(jobId, tweet, mergedMp4, mediaIndexOf(jobId), recordKey, resLabel)
    }

    /** 由 jobId 取出任务的媒体序号；找不到任务时为 0。 */
    private fun mediaIndexOf(jobId: String): Int = _jobs.value.firstOrNull { it.id == jobId }?.mediaIndex ?: 0

    // ------- 续传进度持久化 -------

    /** 每任务一份 progress.json，落在该任务临时目录。 */
    private data class ResumeState(
        val type: String,                 // "direct" / "ts" / "fmp4"
        val videoUrls: List<String>?,     // 上次拿到的视频分片 URL 列表
        val audioUrls: List<String>?,     // 上次拿到的音频分片 URL 列表
        val directUrl: String?,           // 直链 MP4 的 URL（变了就清零）
        val directOffset: Long,           // 直链下载现存临时文件长度（仅供记录）
    )

    /** [jobId] 的临时目录。 */
    private fun tempDir(jobId: String): File = File(context.cacheDir, "valbero_dl/$jobId")
    /**
     * Stored inside the job's temp directory, so cleanupTemp and deleteJob remove it too.
     */
    private fun resumeFile(jobId: String): File = File(tempDir(jobId), "progress.json")

    /**
     * Returns null when the job has no saved record.
     */
    private fun readResume(jobId: String): ResumeState? {
        val f = resumeFile(jobId)
        if (!f.exists()) return null
        /**
         * Unparseable JSON yields null, which makes callers start from scratch instead of failing.
         */
        return runCatching {
            val o = JSONObject(f.readText())
            ResumeState(
                type = o.optString("type", ""),
                videoUrls = o.optJSONArray("videoUrls")?.let { a -> (0 until a.length()).map { a.getString(it) } },
                audioUrls = o.optJSONArray("audioUrls")?.let { a -> (0 until a.length()).map { a.getString(it) } },
                directUrl = o.optString("directUrl").takeIf { it.isNotBlank() },
                directOffset = o.optLong("directOffset", 0L),
            )
        }.getOrNull()
    }

    /**
     * Persists the current resume state as JSON in the job's progress file.
     */
    private fun writeResume(jobId: String, state: ResumeState) {
        // Write failures are swallowed: a missing record only costs a full re-download later.
        runCatching {
            val o = JSONObject().apply {
                put("type", state.type)
                // Written as an empty string so the key is always present.
                put("directUrl", state.directUrl ?: "")
                put("directOffset", state.directOffset)
                state.videoUrls?.let { put("videoUrls", JSONArray(it)) }
                state.audioUrls?.let { put("audioUrls", JSONArray(it)) }
            }
            // Recreates the directory in case it was wiped, for example by resetTempForType.
            tempDir(jobId).mkdirs()
            resumeFile(jobId).writeText(o.toString())
        }
    }

    /**
     * 构建可跳过的分片序号集合：[savedUrls] 与当前 [segmentUrls] 数量相同、该项 URL 相同、
     * 且落盘文件非空才跳过。
     */
    private fun skipIndexes(savedUrls: List<String>?, segmentUrls: List<String>, dir: File, ext: String): Set<Int> {
        // A changed segment count skips nothing, since positions no longer line up.
        if (savedUrls == null || savedUrls.size != segmentUrls.size) return emptySet()
        val skip = mutableSetOf<Int>()
        for (i in segmentUrls.indices) {
            if (savedUrls[i] == segmentUrls[i]) {
                // Assumes segment i is stored as "seg_" plus a five-digit index; i = 3 gives
                // seg_00003.ts or seg_00003.m4s.
                val f = File(dir, "seg_${String.format("%05d", i)}$ext")
                // Zero-byte files are downloaded again.
                if (f.exists() && f.length() > 0) skip += i
            }
        }
        // Returns the set of segment indexes the downloader can skip.
        return skip
    }

    /** 换流类型 → 旧临时文件不兼容，清空临时目录、返回 null。同类型返回原状态、保留续传。 */
    private fun resetTempForType(jobId: String, type: String, prior: ResumeState?): ResumeState? {
        // With no record, or a record of the same type, the directory is kept as is.
        if (prior == null || prior.type == type) return prior
        // Deletes the whole job directory, including progress.json and segments of the other
        // format.
        tempDir(jobId).deleteRecursively()
        // Returning null makes the callers skip nothing.
        return null
    }

    /** 把下载完成的文件写入相册，成功后标记完成并落历史。 */
    private suspend fun saveResult(
        jobId: String, tweet: TweetInfo, merged: File, mediaIndex: Int,
        sourceUrl: String, resolution: String?,
    ) {
        // The extension defaults to mp4, since this is reached only from the video paths.
        val filename = filenameFor(tweet, mediaIndex)
        // A null uri means the gallery write failed.
        val uri = MediaSaver.save(context, merged, filename)
        if (uri != null) {
            // Tags the saved filename with the post's platform.
            sourceTags.put(filename, tweet.platform)
            // Marked Done before history is written, so mark can re-sort posts at once.
            mark(jobId) { it.copy(phase = DownloadPhase.Done, outputUri = uri, doneAt = System.currentTimeMillis()) }
            // 写入去重库——之后相同媒体会被识别为已下载。
            runCatching {
                // The id appends a timestamp, so repeated saves of the same job create distinct
                // records.
                history.add(HistoryRecord(
                    id = "$jobId-${System.currentTimeMillis()}",
                    tweetId = tweet.id, urlKey = historyKey(tweet, mediaIndex, sourceUrl), fileName = filename,
                    localUri = uri.toString(), resolution = resolution, sizeBytes = merged.length(),
                    status = "done", downloadedAt = System.currentTimeMillis(),
                ))
            }
            // Duration is whole seconds with zero dropped; 45500 ms gives 45.
            Analytics.track(
                "download_success",
                "link" to Analytics.postLink(tweet.platform, tweet.screenName, tweet.id),
                "platform" to Analytics.platformSlug(tweet.platform),
                "account" to tweet.screenName.ifBlank { tweet.authorName }.takeUnless { it.isBlank() },
                "post_time" to tweet.createdAt?.takeUnless { it.isBlank() },
                "file_size" to merged.length(),
                "media_type" to if (tweet.videos.firstOrNull { it.index == mediaIndex }?.isGif == true) "gif" else "video",
                "duration" to tweet.videos.firstOrNull { it.index == mediaIndex }?.durationMs?.div(1000)?.takeIf { it > 0 },
            )
        } else {
            // Appends MediaSaver's last error only when it is non-blank; friendlyError later shows
            // this message as is.
            throw IllegalStateException(context.getString(R.string.err_save_failed) + MediaSaver.lastError.takeIf { !it.isNullOrBlank() }?.let { "：$it" }.orEmpty())
        }
    }

    /**
     * Applies transform to the matching row only; an unknown id changes nothing and triggers no
     * sort.
     */
    internal fun mark(jobId: String, transform: (DownloadJob) -> DownloadJob) {
        // Tracks whether this update moved the job out of the active state.
        var anyFinished = false
        // update() retries on a concurrent write, so a download thread never puts back a row
        // that the main thread has just removed or added.
        _jobs.update { jobs -> jobs.map {
            // Other rows keep their identity, so unchanged jobs are not rebuilt.
            if (it.id != jobId) return@map it
            // The row's state before the update.
            val wasActive = it.isActive
            val next = transform(it)
            // Only an active to inactive change counts, so progress ticks never trigger a re-sort.
            if (wasActive && !next.isActive) anyFinished = true
            next
        } }
        // 任务结束时，把「已下载完」的推文整体排到列表尾部（未完成在前）。
        if (anyFinished) sortTweets()
    }

    /** 所有媒体都已完成（或已在下载记录中）且未暂停的推文视为「已下载完」。 */
    private fun sortTweets() {
        // Snapshot of the job list used for the sort.
        val allJobs = _jobs.value
        // Splits posts into those with every media finished and those still pending.
        val (completed, pending) = _tweets.value.partition { tweet ->
            tweet.medias.all { media ->
                val job = allJobs.firstOrNull { it.id == "${tweet.id}_${media.index}" }
                // A paused job counts as unfinished; a media with no job counts as finished only
                // if history has it.
                if (job != null) job.phase == DownloadPhase.Done && !job.paused
                else isDownloaded(downloadKey(tweet, media))
            }
        }
        // 未完成的置顶；已完成的按最近完成时间倒序排在后面。
        _tweets.value = pending + completed.sortedByDescending { tweet ->
            allJobs.filter { it.id.startsWith("${tweet.id}_") }.maxOfOrNull { it.doneAt ?: 0L } ?: 0L
        }
    }

    /**
     * Cancel flags and the temp directory are the only state removed; history records stay.
     */
    internal fun cleanupTemp(jobId: String) {
        // 清除取消标记与该任务的临时目录；下载历史不受影响。
        cancelFlags.remove(jobId)
        // Also deletes progress.json, so a later download of the same item starts fresh.
        tempDir(jobId).deleteRecursively()
    }

    /** 该推文的所有任务都已完成时，移除其待下载快照。 */
    internal fun pruneSnapshotIfComplete(tweetId: String) {
        // Matches job ids beginning with the post id and the separator, so another post whose id
        // merely begins with this one is not counted.
        val batch = _jobs.value.filter { it.id.startsWith("${tweetId}_") }
        // An empty batch never removes the snapshot, and a single errored or cancelled job keeps
        // it.
        if (batch.isNotEmpty() && batch.all { it.phase == DownloadPhase.Done }) pendingTasks.remove(tweetId)
    }

    /** 推文解析时的原始链接（仅当前进程内有效）。 */
    private fun sourceUrlOf(tweet: TweetInfo): String? = sourceUrls[tweet.id]

    // ------- 待下载任务恢复 -------

    /** 把待下载快照逐条重新入队。 */
    fun restorePendingTasks() {
        // Read once up front; snapshots added during restore are not included.
        val snap = pendingTasks.all()
        // Nothing to restore.
        if (snap.isEmpty()) return
        // One coroutine restores entries one after another, so their network parses never overlap.
        scope.launch {
            // Each entry's failures are handled inside restoreOne.
            for (stored in snap) restoreOne(stored)
        }
    }

    /** 恢复一条快照：已在解析列表中则跳过；有源链接则重新解析，结果覆盖快照中全部媒体序号时采用新结果；
     *  之后为尚无下载记录、也没有任务的媒体启动下载。 */
    internal suspend fun restoreOne(stored: PendingTasksStore.PendingEntry) {
        // The snapshot record as it was stored.
        val tweet = stored.tweet
        // A post already in the list was restored or parsed this session and is skipped.
        if (_tweets.value.any { it.id == tweet.id }) return
        // Restores the source link in memory so later snapshot writes for this post keep it.
        stored.sourceUrl?.let { sourceUrls[tweet.id] = it }
        // Starts from the snapshot and switches only if a fresh parse qualifies.
        var target = tweet
        // May be null for posts parsed by id.
        val sourceUrl = stored.sourceUrl
        // Blank or null links skip the re-parse and use the snapshot as is.
        if (!sourceUrl.isNullOrBlank()) {
            // Parse errors are swallowed, leaving target as the stored snapshot.
            runCatching {
                // Uses the current image setting, so the fresh result may include or omit photos.
                val fetched = parseLinkQuiet(sourceUrl, DownloadPrefs.isImageDownloadEnabled(context))
                // Media indexes present in the fresh result.
                val fetchedIdx = fetched.medias.map { it.index }.toSet()
                // For example, a snapshot with indexes 0, 1, 2 and a fetch returning 0, 1 keeps
                // the snapshot, so no item is lost.
                if (tweet.medias.all { it.index in fetchedIdx }) target = fetched
            }
            // 失败则沿用快照原值。
        }
        // Publishes the post before starting jobs, so retryDownload can find it.
        publishTweet(target)
        // Media with a history record are not downloaded again.
        val missing = target.medias.filter { historyEntry(downloadKey(target, it)) == null }
        // Everything already saved means the snapshot is no longer needed.
        if (missing.isEmpty()) { pendingTasks.remove(target.id); return }
        // Starts jobs only for media without a record.
        for (item in missing) {
            // Same id format as startDownload.
            val jobId = "${target.id}_${item.index}"
            // startDownload also checks this; skipping here avoids a second snapshot write.
            if (_jobs.value.any { it.id == jobId }) continue
            // Queues the missing media item.
            startDownload(target, item)
        }
    }

    /** 删除超过 [staleTempMs] 未修改的残留临时目录。 */
    private fun pruneAbandonedTempDirs() {
        // Root of all per-job temp directories.
        val root = File(context.cacheDir, "valbero_dl")
        // Nothing to prune when the root does not exist.
        if (!root.exists()) return
        // With the 7-day threshold, directories last changed more than 604800000 ms ago are
        // removed.
        val cutoff = System.currentTimeMillis() - staleTempMs
        // listFiles returns null when the root cannot be listed, in which case nothing is done.
        root.listFiles()?.forEach { dir ->
            if (dir.isDirectory && dir.lastModified() < cutoff) dir.deleteRecursively()
        }
    }

    // ------- 失败可读化 -------

    internal fun friendlyError(e: Exception, platform: Platform): String = when (e) {
        is XApiClient.ApiException -> when (e.code) {
            // 401 and 403 share one message, with separate wording for Platform.X and other
            // platforms.
            403, 401 ->
                if (platform == Platform.X) context.getString(R.string.err_repo_access_limited)
                else context.getString(R.string.error_access_limited_platform)
            // Rate-limit responses get their own message.
            429 -> context.getString(R.string.err_repo_rate_limited)
            // Also covers the unsupported-link and missing-post-id cases raised in parseLinkQuiet.
            404 -> context.getString(R.string.err_repo_not_found)
            else -> context.getString(R.string.err_repo_http_failed, e.code)
        }
        is HlsDownloader.CancelledException -> context.getString(R.string.err_cancelled)
        is SocketTimeoutException ->
            if (platform == Platform.X) context.getString(R.string.error_timeout)
            else context.getString(R.string.error_timeout_platform, PlatformNames.of(platform))
        is UnknownHostException ->
            if (platform == Platform.X) context.getString(R.string.error_dns)
            else context.getString(R.string.error_dns_platform, PlatformNames.of(platform))
        is ConnectException ->
            if (platform == Platform.X) context.getString(R.string.error_connect)
            else context.getString(R.string.error_connect_platform, PlatformNames.of(platform))
        is SocketException -> context.getString(R.string.err_connection_aborted)
        is IOException -> context.getString(R.string.err_network_io)
        is IllegalStateException -> e.message?.takeIf { it.isNotBlank() } ?: context.getString(R.string.error_unknown)
        is IllegalArgumentException -> context.getString(R.string.err_no_download_url)
        is SecurityException -> e.message?.takeIf { it.isNotBlank() } ?: context.getString(R.string.err_save_failed)
        else -> context.getString(R.string.error_unknown)
    }

    /** 任务级实时网速：两次采样间字节差 / 时间差，再做指数平滑。 */
    private class SpeedTracker {
        /**
         * Byte total at the last accepted sample.
         */
        private var lastBytes = 0L
        /**
         * A value of 0 means no sample has been taken yet.
         */
        private var lastNanos = 0L
        /**
         * Exponential moving average in B/s, where 0 means no rate has been computed yet.
         */
        private var smoothed = 0.0
        /** 喂入当前累计字节，返回平滑后的网速（B/s）。首次采样只记基线。 */
        fun update(totalBytes: Long): Long {
            // Monotonic clock, so wall-clock changes do not distort speed.
            val now = System.nanoTime()
            // The first call only sets the baseline and reports 0.
            if (lastNanos == 0L) { lastBytes = totalBytes; lastNanos = now; return 0L }
            // Elapsed time between samples, in seconds.
            val dt = (now - lastNanos) / 1_000_000_000.0
            // Short intervals do not move the baseline, so the next accepted sample covers at
            // least 0.5 s.
            if (dt < 0.5) return smoothed.toLong()   // 采样间隔不足 0.5 秒时沿用上次结果
            // For example, 600000 bytes over 0.6 s gives 1000000 B/s; a decrease is clamped to 0.
            val inst = ((totalBytes - lastBytes) / dt).coerceAtLeast(0.0)
            // Moves the baseline to the current sample.
            lastBytes = totalBytes; lastNanos = now
            // The first non-zero rate is taken directly; after that, 1000 smoothed and 2000
            // instant give 700 + 600 = 1300.
            smoothed = if (smoothed <= 0.0) inst else smoothed * 0.7 + inst * 0.3
            // The smoothed rate is truncated to whole bytes per second.
            return smoothed.toLong()
        }
    }
}
