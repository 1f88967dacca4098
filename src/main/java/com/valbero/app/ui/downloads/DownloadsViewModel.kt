/*
 * Lists the media this app saved to its DCIM and Movies folders. It queries MediaStore for videos
 * and images on the IO dispatcher and merges them into one flat list, newest first. A visible
 * count pages through that list: items groups only the visible slice into PostGroup entries keyed
 * by a post id read from each file name, and hasMore compares the count with the total. refresh
 * reloads and resets paging, and delete removes one entry through the content resolver before
 * refreshing.
 */
package com.valbero.app.ui.downloads

import android.app.Application
import android.content.ContentUris
import android.os.Build
import android.provider.MediaStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.valbero.app.ValbeRoApp
import com.valbero.app.data.Platform
import com.valbero.app.data.SourceTagStore
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class DownloadsViewModel(app: Application) : AndroidViewModel(app) {

    /**
     * Resolved lazily on first use, which happens inside queryVideos or queryImages on the IO
     * dispatcher; each file's platform is looked up by display name.
     */
    private val sourceTags: SourceTagStore by lazy { (getApplication<ValbeRoApp>()).repository.sourceTags }

    /**
     * Counts individual files, not groups, so one post's files can fall on both sides of a page
     * edge; that group shows partly until loadMore widens the slice.
     */
    private val pageSize = 20

    // 全部已保存媒体（MediaStore 查询结果）
    private val _all = MutableStateFlow<List<SavedMedia>>(emptyList())
    // 当前可见数量（分页游标）
    private val _visibleCount = MutableStateFlow(pageSize)

    /** 当前已加载（可见）的分组 —— 只把可见范围分组成 UI 列表 */
    val items: StateFlow<List<PostGroup>> = combine(_all, _visibleCount) { all, n ->
        groupByPost(all.take(n))
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /** 是否还有更多可加载 */
    val hasMore: StateFlow<Boolean> = combine(_all, _visibleCount) { all, n -> n < all.size }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), false)

    init { refresh() }

    fun refresh() {
        viewModelScope.launch(Dispatchers.IO) {
            _all.value = queryAll()
            // Paging returns to the first page on every reload, including the one that follows
            // delete.
            _visibleCount.value = pageSize
        }
    }

    /** 加载下一页 */
    fun loadMore() {
        // Capped at the list size, so hasMore turns false once everything is visible; with 45
        // files the count goes from 20 to 40, then to 45.
        _visibleCount.value = (_visibleCount.value + pageSize).coerceAtMost(_all.value.size)
    }

    fun delete(item: SavedMedia) {
        viewModelScope.launch(Dispatchers.IO) {
            // A failed delete is swallowed by runCatching, and refresh runs either way, so the
            // list is rebuilt from what the query now returns.
            runCatching { getApplication<Application>().contentResolver.delete(item.uri, null, null) }
            refresh()
        }
    }

    /** 按帖子 id 分组（无法识别 id 时按文件名单独成组） */
    private fun groupByPost(list: List<SavedMedia>): List<PostGroup> =
        list.groupBy { postIdOf(it.name) ?: it.name }
            .map { (key, ms) ->
                PostGroup(key, ms.sortedWith(compareBy({ mediaIndexOf(it.name) }, { it.name })), ms.firstOrNull()?.platform ?: Platform.X)
            }

    /**
     * Returns the number after the eight-character id as the file's position within its post, for
     * example 2 for "a_12345678_2.jpg"; names without that suffix get 0 and sort first, with ties
     * broken by name.
     */
    private fun mediaIndexOf(name: String): Int =
        Regex("""(?:^|_)([0-9a-z]{8})_(\d+)\.""", RegexOption.IGNORE_CASE).find(name)?.groupValues?.get(2)?.toIntOrNull() ?: 0

    /**
     * Captures the id, the last eight letters or digits of the post id as DownloadRepository.filenameFor
     * writes them, only when the name ends with one of the listed extensions, so "a_12345678.mp4",
     * "a_b_3kx7q2ab_3.png" and "12345678_2.jpg" give "12345678", "3kx7q2ab" and "12345678"; the
     * greedy prefix takes the last such id, not a part of the handle. Any other name becomes a
     * group keyed by the full name.
     */
    private fun postIdOf(name: String): String? =
        Regex("""^(?:.*_)?([0-9a-z]{8})(?:_\d+)?\.(mp4|jpg|jpeg|png|webp)$""", RegexOption.IGNORE_CASE)
            .find(name)?.groupValues?.get(1)

    /**
     * Each query is sorted only within its own table, so the merged list is sorted again by
     * dateAdded, newest first, before paging takes from its top.
     */
    private fun queryAll(): List<SavedMedia> = (queryVideos() + queryImages()).sortedByDescending { it.dateAdded }

    /**
     * Android 10+ 用 relative_path 匹配保存目录，旧版本用 _data 绝对路径匹配。
     */
    private fun savedFolderSelection(): Pair<String, Array<String>> {
        // relative_path holds the folder relative to the storage volume, hence prefix-only
        // patterns; older versions match the absolute _data path, hence wildcards on both sides.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            "relative_path LIKE ? OR relative_path LIKE ?" to
                arrayOf("DCIM/X-Catch%", "Movies/X-Catch%")
        } else {
            "_data LIKE ? OR _data LIKE ?" to
                arrayOf("%/DCIM/X-Catch/%", "%/Movies/X-Catch/%")
        }
    }

    private fun queryVideos(): List<SavedMedia> {
        val resolver = getApplication<Application>().contentResolver
        val projection = arrayOf(
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DISPLAY_NAME,
            MediaStore.Video.Media.SIZE,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.WIDTH,
            MediaStore.Video.Media.HEIGHT,
            MediaStore.Video.Media.DATE_ADDED,
        )
        // Videos match either folder, while images are limited to the DCIM folder and filter out
        // one name pattern.
        val (selection, args) = savedFolderSelection()
        val out = mutableListOf<SavedMedia>()
        // When query returns null the block is skipped and the result is empty; use closes the
        // cursor afterwards.
        resolver.query(
            MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection,
            selection, args, "${MediaStore.Video.Media.DATE_ADDED} DESC",
        )?.use { c ->
            val colId = c.getColumnIndexOrThrow(MediaStore.Video.Media._ID)
            // getColumnIndexOrThrow throws IllegalArgumentException if the column is absent from
            // the cursor.
            val colName = c.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME)
            val colSize = c.getColumnIndexOrThrow(MediaStore.Video.Media.SIZE)
            val colDur = c.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION)
            val colW = c.getColumnIndexOrThrow(MediaStore.Video.Media.WIDTH)
            val colH = c.getColumnIndexOrThrow(MediaStore.Video.Media.HEIGHT)
            val colDate = c.getColumnIndexOrThrow(MediaStore.Video.Media.DATE_ADDED)
            while (c.moveToNext()) {
                val id = c.getLong(colId)
                // A null name falls back to a fixed name that matches no post id, so all unnamed
                // videos share one group.
                val name = c.getString(colName) ?: "video.mp4"
                out.add(
                    SavedMedia(
                        uri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id),
                        name = name,
                        sizeBytes = c.getLong(colSize),
                        durationMs = c.getLong(colDur),
                        width = c.getInt(colW),
                        height = c.getInt(colH),
                        dateAdded = c.getLong(colDate),
                        isImage = false,
                        platform = sourceTags.platformOf(name),
                    )
                )
            }
        }
        return out
    }

    private fun queryImages(): List<SavedMedia> {
        val resolver = getApplication<Application>().contentResolver
        val projection = arrayOf(
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.SIZE,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.DATE_ADDED,
        )
        // 只列出保存到 DCIM/X-Catch/ 的图片，排除分享卡图片
        val (selection, args) = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            "relative_path LIKE ? AND ${MediaStore.Images.Media.DISPLAY_NAME} NOT LIKE ?" to arrayOf("DCIM/X-Catch%", "X-Catch分享卡_%")
        } else {
            "_data LIKE ? AND ${MediaStore.Images.Media.DISPLAY_NAME} NOT LIKE ?" to arrayOf("%/DCIM/X-Catch/%", "X-Catch分享卡_%")
        }
        val out = mutableListOf<SavedMedia>()
        resolver.query(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection,
            selection, args, "${MediaStore.Images.Media.DATE_ADDED} DESC",
        )?.use { c ->
            val colId = c.getColumnIndexOrThrow(MediaStore.Images.Media._ID)
            val colName = c.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME)
            val colSize = c.getColumnIndexOrThrow(MediaStore.Images.Media.SIZE)
            val colW = c.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH)
            val colH = c.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT)
            val colDate = c.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED)
            while (c.moveToNext()) {
                val id = c.getLong(colId)
                // Same fallback as for videos, so unnamed images also share one group.
                val name = c.getString(colName) ?: "image.jpg"
                out.add(
                    SavedMedia(
                        uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id),
                        name = name,
                        sizeBytes = c.getLong(colSize),
                        durationMs = 0L,
                        width = c.getInt(colW),
                        height = c.getInt(colH),
                        dateAdded = c.getLong(colDate),
                        isImage = true,
                        platform = sourceTags.platformOf(name),
                    )
                )
            }
        }
        return out
    }
}
