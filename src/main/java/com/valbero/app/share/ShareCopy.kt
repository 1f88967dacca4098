/*
 * Rotates share captions in shuffled rounds and appends the website address; callers take a line
 * from next() and wrap it with shareText().
 */
package com.valbero.app.share

import kotlin.random.Random

/**
 * 分享出去的那一句话 + 网站地址。
 *
 * 文案由多条轮播。[next] 保证下次不会抽到上一条，并且按一轮一轮洗牌抽取，
 * 这样短时间内不会重复；进程被杀会重置，无所谓。
 */
object ShareCopy {
    const val WEBSITE = "https://share.example"

    private val LINES = listOf(
        "刷到好看的原片就顺手存下来了，再也不用对着屏幕录屏。",
        "一条链接贴进去，视频和图片按原画质直接进相册。",
        "追更、存壁纸、存旅行素材，贴个链接就够了。",
        "相册里终于没有录屏了，留下的全是干净的原片。",
        "日常刷的那几个平台、海外的社交站，链接丢进去都能解析。",
        "朋友问我要原视频，我把链接丢给它跑一遍，直接发原片。",
        "做剪辑最烦的水印和二次压缩，从源头就没有了。",
        "收藏夹里躺了半年的视频，这个周末全存进相册了。",
        "不用在几个 App 之间来回跳，贴链接、取原片，两下就完事。",
        "手机里那些想留又懒得存的视频，现在都老老实实待在相册里。"
    )

    private var lastIndex = -1
    private val queue = mutableListOf<Int>()

    @Synchronized
    fun next(): String {
        if (queue.isEmpty()) {
            // A new round omits the line just returned, so no caption shows twice in a row across
            // rounds; for example, after index 3 the round holds the other nine.
            val all = LINES.indices.filter { it != lastIndex }.toMutableList()
            if (all.isEmpty()) all.addAll(LINES.indices)
            all.shuffle(Random(System.nanoTime()))
            queue.addAll(all)
        }
        // Draws from the end of the round so no elements shift.
        val idx = queue.removeAt(queue.lastIndex)
        lastIndex = idx
        return LINES[idx]
    }

    fun shareText(line: String): String = "$line\n$WEBSITE"
}
