/*
 * Wraps the home screen's list-building call as a reusable function object that takes a
 * LazyListScope. It holds the screen's states, the view model and the play callback, and passes
 * them all unchanged to homeScreenContent together with the scope it receives, so each run reads
 * the latest state values.
 */
package com.valbero.app.ui.home

import android.net.Uri
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.valbero.app.data.DownloadJob
import com.valbero.app.data.TweetInfo

class HomeScreenContentLambda(
    private val showShare: MutableState<Boolean>,
    private val model: HomeViewModel,
    private val text: MutableState<String>,
    private val parsing: State<Boolean>,
    private val parseError: State<String?>,
    private val parsingStage: State<String?>,
    private val jobs: State<List<DownloadJob>>,
    private val onPlay: (DownloadJob) -> Unit,
    private val downloaded: State<Map<String, Map<Int, Uri?>>>,
    private val tweets: State<List<TweetInfo>>,
) : Function1<LazyListScope, Unit> {
    override fun invoke(scope: LazyListScope) {
        // The scope is passed last, after all captured values.
        homeScreenContent(showShare, model, text, parsing, parseError, parsingStage, jobs, onPlay, downloaded, tweets, scope)
    }
}
