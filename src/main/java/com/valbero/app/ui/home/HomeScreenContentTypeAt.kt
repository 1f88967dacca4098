/*
 * Turns a list position into the content type of the tweet at that position, using the list
 * captured at construction.
 */
package com.valbero.app.ui.home

import com.valbero.app.data.TweetInfo

class HomeScreenContentTypeAt(
    private val contentType: (TweetInfo) -> Any?,
    private val items: List<TweetInfo>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
