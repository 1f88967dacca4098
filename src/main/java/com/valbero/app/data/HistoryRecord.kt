package com.valbero.app.data

/**
 * 下载历史记录。
 */
data class HistoryRecord(
    val id: String,
    val tweetId: String,
    val urlKey: String,
    val fileName: String,
    val localUri: String,
    val resolution: String?,
    val sizeBytes: Long,
    val status: String,
    val downloadedAt: Long
)
