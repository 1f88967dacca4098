/*
 * Wraps VideoMedia and PhotoMedia in one sealed type, so TweetInfo.medias can sort both kinds by
 * index and callers can branch exhaustively or on isPhoto.
 */
package com.valbero.app.data

/**
 * 一条帖子里头的一个媒体：可能是视频，也可能是图片，
 * 按 `index` 排序。
 */
sealed interface TweetMedia {
    val index: Int

    val isPhoto: Boolean

    data class Video(val media: VideoMedia) : TweetMedia {
        override val index: Int get() = media.index
        override val isPhoto: Boolean get() = false
    }

    data class Photo(val media: PhotoMedia) : TweetMedia {
        override val index: Int get() = media.index
        override val isPhoto: Boolean get() = true
        /** 目前总是false。 */
        val isGif: Boolean get() = false
    }
}
