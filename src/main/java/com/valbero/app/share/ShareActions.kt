/*
 * Wraps three user actions: sending text through the system share sheet, copying text to the
 * clipboard, and saving a rendered share card to the gallery. saveQrCard runs on the IO dispatcher
 * and does the following in order. ShareCard.render draws a bitmap, which is written as PNG to a
 * cache file. MediaSaver.saveImage stores that file under DCIM, and the returned URI goes on the
 * clipboard. Failures come back as toasts or returned strings, never as thrown exceptions.
 */
package com.valbero.app.share

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.os.Build
import android.os.Environment
import android.widget.Toast
import com.valbero.app.R
import com.valbero.app.data.MediaSaver
import java.io.File
import java.io.FileOutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 分享 / 复制 / 保存 的统一封装。 */
object ShareActions {

    /** 拉起系统分享面板。 */
    fun share(context: Context, text: String) {
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, text)
        }
        val chooser = Intent.createChooser(intent, context.getString(R.string.share_dialog_title))
        // Starting an activity from a non-Activity context, such as the application context,
        // requires FLAG_ACTIVITY_NEW_TASK; without it startActivity throws.
        if (context !is Activity) chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        // Any launch failure, including having no handler, becomes a short toast instead of a
        // crash.
        runCatching { context.startActivity(chooser) }.onFailure {
            Toast.makeText(context, it.message ?: "无法调起分享", Toast.LENGTH_SHORT).show()
        }
    }

    /** 复制文案到剪贴板。 */
    fun copyText(context: Context, text: String) {
        // Returns without copying when the clipboard service is unavailable.
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
        clipboard.setPrimaryClip(ClipData.newPlainText("X-Catch", text))
    }

    /**
     * 把二维码分享卡保存到相册（DCIM）。
     * 成功返回 null，并把 content URI 复制到剪贴板；失败返回错误原因（调用方据此 Toast）。
     */
    suspend fun saveQrCard(context: Context, line: String): String? = withContext(Dispatchers.IO) {
        // Declared outside try so the finally block can delete the cache file on every exit,
        // including the early return and exceptions.
        var tmpFile: File? = null
        try {
            val bitmap = ShareCard.render(context, line)
            val file = File(context.cacheDir, "valbero_share_card.png")
            tmpFile = file
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
            }
            bitmap.recycle()
            val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
            val name = "X-Catch分享卡_$stamp.png"
            // A null URI means the save failed; MediaSaver.lastError supplies the reason, falling
            // back to "unknown".
            val uri = MediaSaver.saveImage(
                context,
                file,
                name,
                "image/png",
                Environment.DIRECTORY_DCIM,
            ) ?: return@withContext (MediaSaver.lastError ?: "unknown")
            // Only content URIs go on the clipboard, and a failure there is swallowed, so the save
            // is still reported as successful.
            if (uri.scheme == "content") {
                runCatching {
                    val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    clipboard.setPrimaryClip(
                        ClipData.newUri(
                            context.contentResolver,
                            "X-Catch 分享卡",
                            uri,
                        ),
                    )
                }
            }
            null
        } catch (e: Exception) {
            // The error string uses the class name when the exception carries no message.
            e.message ?: e.javaClass.simpleName
        } finally {
            tmpFile?.delete()
        }
    }

    /**
     * True below Android 10 (API 29), where writing to shared storage needs the legacy storage
     * permission.
     */
    fun needsLegacyStoragePermission(): Boolean = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
}
