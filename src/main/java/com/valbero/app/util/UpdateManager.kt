/*
 * Keeps one process-wide StateFlow of update status and moves it through checking, downloading,
 * installing and back to idle. Every transition builds the next snapshot with copy and publishes
 * it through a compareAndSet retry loop, so writers on different threads each change only their
 * own fields without losing each other's writes. These writers are the check coroutine, the
 * download worker callbacks and the installer results. Lasting facts such as the cached manifest,
 * the pending APK path, the badge seen-markers and the throttle timestamps live in UpdatePrefs and
 * are re-read on each call. init must run first because it sets the lateinit fields that every
 * other call reads.
 */
package com.valbero.app.util

import android.content.Context
import android.util.Log
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.valbero.app.BuildConfig
import com.valbero.app.ValbeRoApp
import com.valbero.app.data.update.UpdateChecker
import com.valbero.app.data.update.UpdateDownloadWorker
import com.valbero.app.data.update.UpdateInstaller
import com.valbero.app.data.update.UpdatePrefs
import com.valbero.app.data.update.UpdateStore
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Process-scoped in-app update controller.
 *
 * Owns the update state machine and the app-level policies:
 *  - cold-start 20s idle gate, throttled (24h/backoff) checks
 *  - downloads on the dedicated queue ([UpdateDownloadWorker])
 *  - install handoff and result callbacks
 *
 * [onColdStart] and [checkNow] are no-ops until [init] runs.
 */
object UpdateManager {

    /**
     * Wait before onColdStart looks at active downloads and runs the throttled check; 20_000 ms is
     * 20 seconds.
     */
    private const val COLD_START_DELAY_MS = 20_000L

    // Version of this build; a manifest is an update only if newer.
    private const val INSTALLED_VERSION_CODE = BuildConfig.VERSION_CODE
    /**
     * Only INSTALLED_VERSION_CODE is compared against manifests; the name only seeds
     * UpdateState.installedVersionName for display.
     */
    private const val INSTALLED_VERSION_NAME = BuildConfig.VERSION_NAME

    /**
     * Tracks only the download and install of an already known update and is independent of
     * checking and hasUpdate. Failed comes only from onDownloadFailed; Idle returns when the APK
     * is missing, invalid or no longer newer.
     */
    enum class Phase { Idle, Downloading, Downloaded, Installing, Failed }

    /**
     * UI-facing snapshot. "Has update" is derived only from installed <
     * latest; [phase] only describes what the user is doing with an
     * already-available update.
     */
    data class UpdateState(
        val installedVersionName: String = INSTALLED_VERSION_NAME,
        val latestVersionName: String? = null,
        val latestVersionCode: Int = 0,
        val changelogZh: List<String> = emptyList(),
        val changelogEn: List<String> = emptyList(),
        val hasUpdate: Boolean = false,
        val checking: Boolean = false,
        val phase: Phase = Phase.Idle,
        val bytes: Long = 0,
        val totalBytes: Long = 0,
        val error: String? = null,
        val settingsBadge: Boolean = false,
        val aboutBadge: Boolean = false,
    ) {
        /**
         * Example: bytes 512 of totalBytes 2048 gives 512*100/2048 = 25. Multiplying in Long
         * before dividing keeps precision, the clamp caps bytes that exceed a stale total, and a
         * zero total yields 0 instead of dividing by zero.
         */
        val progressPercent: Int
            get() = if (totalBytes > 0) (bytes * 100 / totalBytes).toInt().coerceIn(0, 100) else 0
    }

    private lateinit var appContext: Context
    private lateinit var prefs: UpdatePrefs
    /**
     * SupervisorJob keeps a failed check coroutine from cancelling the scope, so later onColdStart
     * or checkNow launches still run on IO threads.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val checker = UpdateChecker()

    /**
     * Every writer except the full reset in onInstallSuccess goes through a compareAndSet loop on
     * this flow.
     */
    private val _state = MutableStateFlow(UpdateState())
    val state: StateFlow<UpdateState> = _state.asStateFlow()

    fun init(context: Context) {
        // prefs doubles as the initialized flag, so a repeated init returns at once and never
        // reruns cleanup or restore.
        if (::prefs.isInitialized) return
        appContext = context.applicationContext
        prefs = UpdatePrefs(appContext)

        // The order matters: cleanup may wipe prefs for an obsolete stored version, so
        // restoreDownloaded and refreshBadges then see empty prefs instead of reviving a stale APK
        // or badge.
        cleanupAfterUpgrade()
        restoreDownloaded()
        refreshBadges()
        // Surface cached manifest info instantly (offline-friendly).
        prefs.cachedManifest()?.let { m ->
            // compareAndSet so a fast concurrent check/download callback
            // can never be clobbered
            while (true) {
                val cur = _state.value
                val next = cur.copy(
                    latestVersionName = m.versionName,
                    latestVersionCode = m.versionCode,
                    changelogZh = m.changelogZh,
                    changelogEn = m.changelogEn,
                    hasUpdate = m.versionCode > INSTALLED_VERSION_CODE,
                )
                if (_state.compareAndSet(cur, next)) break
            }
        }
    }

    // region Scheduling / checking ──────────────────────────────────────────

    /** Launch-time entry: 20s idle gate, then the 24h/backoff-throttled check. */
    fun onColdStart() {
        if (!::prefs.isInitialized) return
        scope.launch {
            Log.d(TAG, "update: cold start, waiting 20s before gate")
            delay(COLD_START_DELAY_MS)
            // A download running after the delay cancels this check outright; it is not retried
            // until the next cold start or manual check.
            if (hasActiveDownloads()) {
                Log.d(TAG, "update: skipped, user is downloading")
                return@launch
            }
            runCheck(manual = false)
        }
    }

    /** Settings "check for updates" tap — bypasses throttle & idle gate. */
    fun checkNow() {
        if (!::prefs.isInitialized) return
        // The manual path skips both the delay and the active-download gate, and runCheck skips
        // the throttle when manual is true.
        scope.launch { runCheck(manual = true) }
    }

    /**
     * Start downloading the manifest APK on the dedicated update queue.
     * A call while already downloading is a no-op.
     */
    fun startDownload() {
        // Needs a cached manifest newer than this build, and it reads prefs without an init check,
        // so it must come after init.
        val manifest = prefs.cachedManifest() ?: return
        if (manifest.versionCode <= INSTALLED_VERSION_CODE) return
        // This guards only against repeat calls in the Downloading phase; the KEEP policy below
        // also leaves an already enqueued request with the same unique name in place.
        if (_state.value.phase == Phase.Downloading) return
        // Passes this manifest's version name so that cached APK files for other versions can be
        // pruned before the new download.
        UpdateStore.keepOnly(appContext, manifest.versionName)
        // The work runs only with a network connection, and failed attempts retry with linear
        // backoff from 60 seconds (60 s, then 120 s, then 180 s).
        val req = OneTimeWorkRequest.Builder(UpdateDownloadWorker::class.java)
            .setConstraints(
                Constraints.Builder()
                    .setRequiredNetworkType(NetworkType.CONNECTED)
                    .build()
            )
            .setBackoffCriteria(BackoffPolicy.LINEAR, 60, TimeUnit.SECONDS)
            .build()
        WorkManager.getInstance(appContext).enqueueUniqueWork(
            UpdateDownloadWorker.WORK_NAME,
            ExistingWorkPolicy.KEEP,
            req
        )
        // compareAndSet: a concurrent check/progress callback could
        // overwrite a plain copy
        while (true) {
            val cur = _state.value
            // totalBytes comes from the manifest, so progressPercent has a denominator before the
            // worker's first progress report.
            val next = cur.copy(
                phase = Phase.Downloading,
                bytes = 0,
                totalBytes = manifest.sizeBytes,
                error = null,
            )
            if (_state.compareAndSet(cur, next)) break
        }
    }

    // endregion

    // region Install handoff ────────────────────────────────────────────────

    /**
     * Hand the downloaded APK to the installer. A missing or empty APK
     * clears the cached path and returns to Idle.
     */
    fun install(context: Context) {
        // With no pending path nothing was downloaded, so the call does nothing.
        val path = prefs.pendingApkPath() ?: return
        val apk = File(path)
        // A vanished or zero-length file cannot be installed, so the path is forgotten and the
        // user falls back to downloading again.
        if (!apk.exists() || apk.length() == 0L) {
            prefs.setPendingApkPath(null)
            while (true) {
                val cur = _state.value
                if (_state.compareAndSet(cur, cur.copy(phase = Phase.Idle))) break
            }
            return
        }
        // compareAndSet: install must never clobber a concurrent progress
        // write
        while (true) {
            // Installing is published before the hand-off, so the UI reflects it while
            // UpdateInstaller starts.
            val cur = _state.value
            if (_state.compareAndSet(cur, cur.copy(phase = Phase.Installing, error = null))) break
        }
        // NEEDS_PERMISSION and SIGNATURE_MISMATCH keep the APK path and return to Downloaded with
        // a short error code, so install can be tried again.
        when (UpdateInstaller.install(context, apk)) {
            UpdateInstaller.Start.NEEDS_PERMISSION -> {
                while (true) {
                    val cur = _state.value
                    if (_state.compareAndSet(cur, cur.copy(phase = Phase.Downloaded, error = "permission"))) break
                }
            }
            UpdateInstaller.Start.SIGNATURE_MISMATCH -> {
                while (true) {
                    val cur = _state.value
                    if (_state.compareAndSet(cur, cur.copy(phase = Phase.Downloaded, error = "signature"))) break
                }
            }
            UpdateInstaller.Start.INVALID_APK -> {
                // Corrupt cache: drop the cached-path reference so a later
                // re-check can download a fresh copy instead of looping on
                // re-install
                prefs.setPendingApkPath(null)
                while (true) {
                    val cur = _state.value
                    if (_state.compareAndSet(cur, cur.copy(phase = Phase.Idle, error = "invalid"))) break
                }
            }
            else -> {
                // Phase stays Installing until a result callback arrives.
            }
        }
    }

    /** Drops an Installing phase back to Downloaded. */
    fun refreshInstallState() {
        // Only Installing is downgraded, and the pending APK path is untouched, so a later install
        // call finds the file again.
        if (_state.value.phase == Phase.Installing) {
            while (true) {
                val cur = _state.value
                if (_state.compareAndSet(cur, cur.copy(phase = Phase.Downloaded))) break
            }
        }
    }

    /**
     * Pause every active download. Returns true if anything was paused.
     */
    fun pauseUserDownloadsIfNeeded(): Boolean {
        // Reads the app repository's current job list directly, not the update queue.
        val repo = ValbeRoApp.instance.repository
        val active = repo.jobs.value.filter { it.isActive }
        if (active.isEmpty()) return false
        // Only jobs reporting isActive are toggled; true means at least one toggle was issued.
        active.forEach { repo.togglePause(it.id) }
        return true
    }

    // endregion

    // region Badges ─────────────────────────────────────────────────────────

    /** Settings tab visited: mark the cached version as seen there. */
    fun markSettingsTabSeen() {
        // With no cached manifest there is nothing to mark, so the call does nothing.
        val m = prefs.cachedManifest() ?: return
        prefs.markSettingsTabSeen(m.versionCode)
        refreshBadges()
    }

    /** About visited: mark the cached version as seen there. */
    fun markAboutSeen() {
        val m = prefs.cachedManifest() ?: return
        prefs.markAboutSeen(m.versionCode)
        refreshBadges()
    }

    /**
     * A badge shows when an update exists and that screen's seen-marker is below the cached
     * version code. For example, with cached 41 and settingsTabSeen 40 the badge shows, and after
     * markSettingsTabSeen stores 41 it does not. m!! runs only when has is true, which requires m
     * to be non-null.
     */
    fun refreshBadges() {
        val m = prefs.cachedManifest()
        val has = m != null && m.versionCode > INSTALLED_VERSION_CODE
        while (true) {
            val cur = _state.value
            val next = cur.copy(
                hasUpdate = has,
                settingsBadge = has && prefs.settingsTabSeen() < m!!.versionCode,
                aboutBadge = has && prefs.aboutSeen() < m!!.versionCode,
            )
            if (_state.compareAndSet(cur, next)) break
        }
    }

    // endregion

    // region Worker callbacks ───────────────────────────────────────────────

    fun onDownloadProgress(bytes: Long, total: Long) {
        // Sets phase to Downloading whatever the current phase, so a progress report also moves
        // the state out of Idle or Failed.
        while (true) {
            val cur = _state.value
            if (_state.compareAndSet(cur, cur.copy(phase = Phase.Downloading, bytes = bytes, totalBytes = total))) break
        }
    }

    fun onDownloaded(apk: File) {
        // The path is stored before the state changes, so restoreDownloaded can bring back
        // Downloaded after the process restarts.
        prefs.setPendingApkPath(apk.absolutePath)
        // compareAndSet like every other callback: a concurrent update must
        // never clobber the completed state after the APK path is cached
        while (true) {
            val cur = _state.value
            // bytes and totalBytes both take the file length, so progressPercent reads 100.
            if (_state.compareAndSet(cur, cur.copy(
                    phase = Phase.Downloaded,
                    bytes = apk.length(),
                    totalBytes = apk.length(),
                    error = null,
                ))) break
        }
    }

    fun onDownloadFailed(reason: String) {
        while (true) {
            val cur = _state.value
            // Byte counts are kept, so the UI can still show how far the download got.
            if (_state.compareAndSet(cur, cur.copy(phase = Phase.Failed, error = reason))) break
        }
    }

    fun onInstallSuccess(context: Context) {
        // Success wipes the APK files and all prefs, including the cached manifest. The plain
        // assignment then resets every field, and refreshBadges finds no manifest and leaves the
        // badges off.
        UpdateStore.deleteAll(context)
        prefs.clearAll()
        _state.value = UpdateState()
        refreshBadges()
    }

    fun onInstallFailed(reason: String) {
        while (true) {
            val cur = _state.value
            // The APK path stays cached, so the state returns to Downloaded and allows another
            // install.
            if (_state.compareAndSet(cur, cur.copy(phase = Phase.Downloaded, error = reason))) break
        }
    }

    // endregion

    // region Internals ──────────────────────────────────────────────────────

    private suspend fun runCheck(manual: Boolean) {
        // Automatic checks obey the 24-hour and backoff throttle, while manual ones always run.
        if (!manual && !prefs.isDue(System.currentTimeMillis())) {
            Log.d(TAG, "update: skipped by 24h/backoff throttle")
            return
        }
        val url = manifestUrl()
        Log.d(TAG, "update: checking $url (manual=$manual)")
        val now = System.currentTimeMillis()
        // The attempt is recorded before fetching, and the same timestamp is later passed to
        // markFailure or saveManifest.
        prefs.markAttempt(now)
        // compareAndSet like every other transition: a concurrent download or
        // install callback must never be clobbered by a stale snapshot here
        while (true) {
            val cur = _state.value
            if (_state.compareAndSet(cur, cur.copy(checking = true, error = null))) break
        }
        when (val r = checker.fetch(url, false)) {
            is UpdateChecker.Result.Failed -> {
                Log.d(TAG, "update: check failed ${r.reason}")
                // The failure is stored with now so that isDue can apply its backoff to later
                // automatic checks.
                prefs.markFailure(now)
                while (true) {
                    val cur = _state.value
                    if (_state.compareAndSet(cur, cur.copy(checking = false, error = r.reason))) break
                }
            }
            is UpdateChecker.Result.Ok -> {
                val m = r.manifest
                Log.d(TAG, "update: manifest v${m.versionName} (${m.versionCode})")
                // The manifest is saved with its check time, and it then feeds startDownload,
                // badges and the next init.
                prefs.saveManifest(m, now)
                // Keep only the APK cache matching this manifest version
                UpdateStore.keepOnly(appContext, m.versionName)
                while (true) {
                    val cur = _state.value
                    val next = cur.copy(
                        latestVersionName = m.versionName,
                        latestVersionCode = m.versionCode,
                        changelogZh = m.changelogZh,
                        changelogEn = m.changelogEn,
                        hasUpdate = m.versionCode > INSTALLED_VERSION_CODE,
                        checking = false,
                        error = null,
                    )
                    if (_state.compareAndSet(cur, next)) break
                }
                // If the manifest is not newer than the installed version,
                // drop any pending APK cache (repeat-install prevention).
                if (m.versionCode <= INSTALLED_VERSION_CODE) {
                    // Deletes every stored APK and forgets the path, so an old download cannot be
                    // installed over an equal or newer build.
                    UpdateStore.deleteAll(appContext)
                    prefs.setPendingApkPath(null)
                    while (true) {
                        val cur = _state.value
                        if (_state.compareAndSet(cur, cur.copy(phase = Phase.Idle))) break
                    }
                }
                // Recomputes hasUpdate and both badges from the manifest just saved.
                refreshBadges()
            }
        }
    }

    /**
     * Always returns the constant; no other source is consulted.
     */
    private fun manifestUrl(): String = DEFAULT_MANIFEST_URL

    /** On init: if a downloaded APK survived the process, restore Downloaded. */
    private fun restoreDownloaded() {
        val path = prefs.pendingApkPath() ?: return
        val apk = File(path)
        if (apk.exists() && apk.length() > 0) {
            while (true) {
                val cur = _state.value
                // A surviving non-empty file counts as fully downloaded, so bytes equals
                // totalBytes.
                if (_state.compareAndSet(cur, cur.copy(phase = Phase.Downloaded, bytes = apk.length(), totalBytes = apk.length()))) break
            }
        } else {
            // A missing or empty file leaves no usable download, so only the stale path is
            // cleared.
            prefs.setPendingApkPath(null)
        }
    }

    /**
     * If the stored latest version code is in 1..INSTALLED_VERSION_CODE (not newer than this
     * build), the stored update is obsolete: delete it and reset prefs.
     */
    private fun cleanupAfterUpgrade() {
        // Example: a stored 38 wipes APK files and prefs, a stored 41 keeps them, and a stored 0
        // falls outside the range and leaves everything alone.
        val storedLatestCode = prefs.latestVersionCode()
        if (storedLatestCode in 1..INSTALLED_VERSION_CODE) {
            UpdateStore.deleteAll(appContext)
            prefs.clearAll()
        }
    }

    /**
     * True while any download job is active; false before [init].
     */
    private fun hasActiveDownloads(): Boolean {
        // Checks appContext rather than prefs, but init sets both together.
        if (!::appContext.isInitialized) return false
        return ValbeRoApp.instance.repository.jobs.value.any { it.isActive }
    }

    // endregion

    /**
     * Default update-manifest URL.
     */
    const val DEFAULT_MANIFEST_URL = "https://download.example/valbero/latest.json"

    /**
     * A single log tag shared by every update message in this object.
     */
    private const val TAG = "ValbeRo"
}
