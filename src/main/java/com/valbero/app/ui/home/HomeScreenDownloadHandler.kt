/*
 * Binds one tweet to the view model's download call, so a card can request any of its media items.
 */
package com.valbero.app.ui.home

import com.valbero.app.data.TweetInfo
import com.valbero.app.data.TweetMedia

internal class HomeScreenDownloadHandler(
    private val model: HomeViewModel,
    private val info: TweetInfo,
) : Function1<TweetMedia, Unit> {
    override fun invoke(item: TweetMedia) {
        model.download(info, item)
    }
}
