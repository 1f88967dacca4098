/*
 * Draws one tweet row of the home list. It picks the tweet by its index in the captured list,
 * reads the current jobs and downloaded files once per composition, and gives TweetCard a set of
 * small handler objects that forward user actions to the view model. The download handler is bound
 * to this tweet; the other handlers take a job id.
 */
package com.valbero.app.ui.home

import android.net.Uri
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import com.valbero.app.data.DownloadJob
import com.valbero.app.data.TweetInfo

class HomeScreenTweetItem(
    private val items: List<TweetInfo>,
    private val model: HomeViewModel,
    private val onPlay: (DownloadJob) -> Unit,
    private val jobs: State<List<DownloadJob>>,
    private val downloaded: State<Map<String, Map<Int, Uri?>>>,
) : Function4<LazyItemScope, Int, Composer?, Int, Unit> {
    override fun invoke(scope: LazyItemScope, index: Int, composer: Composer?, changed: Int) {
        val info = items[index]
        val jobs = homeJobs(jobs)
        // The downloaded map is keyed by tweet id; a tweet with no finished files gets an empty
        // map, so TweetCard never receives null.
        val done = homeDownloaded(downloaded)[info.id] ?: emptyMap()
        // The handlers are created again on each composition, and each one only holds the view
        // model and, for downloads, the tweet.
        val onDownload = HomeScreenDownloadHandler(model, info)
        val onCancel = HomeScreenCancelHandler(model)
        val onDelete = HomeScreenDeleteHandler(model)
        val onPause = HomeScreenPauseHandler(model)
        val onRetry = HomeScreenRetryHandler(model)
        TweetCard(info, jobs, done, onDownload, onCancel, onDelete, onPause, onRetry, onPlay)
    }
}
