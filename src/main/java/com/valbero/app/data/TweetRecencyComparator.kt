/*
 * Orders tweets by their latest finished download, newest first, and finds each media's job by the
 * id tweetId + "_" + index.
 */
package com.valbero.app.data

private class TweetRecencyComparator(private val jobsNow: List<DownloadJob>) : Comparator<TweetInfo> {
    override fun compare(a: TweetInfo, b: TweetInfo): Int {
        // Takes the latest doneAt among this tweet's jobs; if no job or no doneAt is found, the
        // value is 0L, so that tweet sorts last.
        val tB = b.medias.mapNotNull { m ->
            jobsNow.firstOrNull { it.id == b.id + "_" + m.index }?.doneAt
        }.maxOrNull() ?: 0L
        val tA = a.medias.mapNotNull { m ->
            jobsNow.firstOrNull { it.id == a.id + "_" + m.index }?.doneAt
        }.maxOrNull() ?: 0L
        // newest first
        return compareValues(tB, tA)
    }
}
