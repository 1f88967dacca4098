/*
 * Turns a list position into the key of the tweet at that position; an out-of-range index throws.
 */
package com.valbero.app.ui.home

import com.valbero.app.data.TweetInfo

class HomeScreenKeyAt(
    private val key: (TweetInfo) -> Any,
    private val items: List<TweetInfo>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
