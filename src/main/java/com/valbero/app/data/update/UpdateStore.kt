/*
 * Maps a version name to fixed file names under cacheDir/updates: one finished .apk and one
 * .apk.part. It also cleans up files, hashes them as a stream and writes raw bytes. Every path
 * helper goes through dir, which creates the directory when it is missing, and through mainName.
 * Because of this, keepOnly compares against exactly the names that apkFile and partFile produce.
 */
package com.valbero.app.data.update

import android.content.Context
import java.io.File
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale

/**
 * 更新产物（APK 与下载中的 .part 临时文件）存放目录.
 * 放在内部存储的 cache 子目录：系统存储紧张时可被回收、卸载即清除.
 */
object UpdateStore {
    private const val DIR_NAME = "updates"

    fun dir(context: Context): File =
        File(context.cacheDir, DIR_NAME).apply { if (!exists()) mkdirs() }

    fun apkFile(context: Context, versionName: String): File =
        File(dir(context), "${mainName(versionName)}.apk")

    fun partFile(context: Context, versionName: String): File =
        File(dir(context), "${mainName(versionName)}.apk.part")

    /** 文件主名；版本名中的路径分隔符替换为 '_'，文件始终位于 [dir] 内. */
    private fun mainName(versionName: String): String =
        "X-Catch-v" + versionName.replace('/', '_').replace('\\', '_')

    /** 只保留主名为 [keepVersionName] 的成品与其 .part，删除目录中其余文件. */
    fun keepOnly(context: Context, keepVersionName: String) {
        // Example: keeping "1.2" keeps X-Catch-v1.2.apk and X-Catch-v1.2.apk.part. Everything else
        // is deleted, including subdirectories. If listFiles returns null, nothing happens.
        val keepMain = mainName(keepVersionName)
        dir(context).listFiles()?.forEach { f ->
            if (f.name != "$keepMain.apk" && f.name != "$keepMain.apk.part") {
                f.deleteRecursively()
            }
        }
    }

    fun deleteAll(context: Context) {
        dir(context).listFiles()?.forEach { it.deleteRecursively() }
    }

    /** 流式计算文件 SHA-256（小写 hex）；失败返回 null. */
    fun sha256(file: File): String? = runCatching {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buf = ByteArray(8192)
            while (true) {
                val n = input.read(buf)
                // read returns -1 at end of stream, and that ends the loop.
                if (n <= 0) break
                digest.update(buf, 0, n)
            }
        }
        // Each byte becomes two lowercase hex digits, giving 64 characters in total, which is the
        // length parse requires. Locale.ROOT keeps the digits ASCII.
        digest.digest().joinToString("") { "%02x".format(Locale.ROOT, it) }
    }.getOrNull()

    /**
     * Any existing file is overwritten. I/O errors reach the caller as IOException.
     */
    @Throws(IOException::class)
    fun writeBytes(file: File, bytes: ByteArray) = file.outputStream().use { it.write(bytes) }
}
