/*
 * Holds one parsed post and derives display values from it: the combined sorted media list, the
 * best video, a subtitle line and a short date.
 */
package com.valbero.app.data

import java.text.SimpleDateFormat
import java.util.Locale

/**
 * 解析好的帖子信息。videos和photos都可能是空的。
 */
data class TweetInfo(
    val id: String,
    val authorName: String,
    val screenName: String,
    val avatarUrl: String,
    val createdAt: String?,
    val text: String,
    val videos: List<VideoMedia>,
    val photos: List<PhotoMedia> = emptyList(),
    val platform: Platform = Platform.X,
) {
    /** 只要有一个视频，就返回true。 */
    val hasVideo: Boolean get() = videos.isNotEmpty()

    /** 只要有一张图，就返回true。 */
    val hasPhoto: Boolean get() = photos.isNotEmpty()

    /**
     * Counts both kinds, so it always equals medias.size.
     */
    val mediaCount: Int get() = videos.size + photos.size

    /** 视频+图片，按index升序混到一个列表里。 */
    val medias: List<TweetMedia>
        get() = (videos.map { TweetMedia.Video(it) } + photos.map { TweetMedia.Photo(it) })
            .sortedBy { it.index }

    /** 像素数最大的视频；没有像素数时，有m3U8的优先。 */
    val bestVideo: VideoMedia?
        get() = videos.maxByOrNull { it.bestPixels.takeIf { p -> p > 0 } ?: if (it.hasM3U8) 1 else 0 }

    /**
     * 副标题：名字紧跟着 @screenName。
     * 比如"张三 @handle"，要是其中一个缺了就只显示那个有的。
     */
    val subtitle: String
        get() = buildString {
            if (authorName.isNotBlank()) append(authorName)
            if (screenName.isNotBlank()) append(" @").append(screenName)
        }

    /** 把createdAt里的"EEE MMM dd HH:mm:ss Z yyyy"日期转成yyyy-MM-dd。 */
    val createdDate: String?
        get() = createdAt?.let {
            try {
                // A new formatter is built on every read because SimpleDateFormat keeps internal
                // state. Locale.ENGLISH lets the English day and month names parse whatever the
                // device locale is.
                val fmt = SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH)
                fmt.parse(it)?.let { d -> SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(d) }
            } catch (e: Exception) {
                // Any parse failure, such as a blank createdAt or one in another format, yields
                // null instead of throwing.
                null
            }
        }
}
