package com.valbero.app.data

import java.io.File

/**
 * fmp4 分段下载的中间产物。
 *
 * @property initFile init 段文件，可能为 null。
 * @property segmentFiles 媒体段文件。
 */
data class Fmp4Parts(
    val initFile: File?,
    val segmentFiles: List<File>
)
