/*
 * Renders a fixed 1080x1350 share card bitmap in software. The card has a dark background with two
 * glows, the logo and brand text, a wrapped headline from the caller's line, a row of platform
 * icons, a QR code drawn module by module on a white card, and a caption. render creates the
 * bitmap and calls each private drawer in turn on one Canvas. Every drawer uses hard-coded pixel
 * coordinates that only line up at this size. Temporary bitmaps are recycled inside the drawers,
 * while the returned bitmap belongs to the caller.
 */
package com.valbero.app.share

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import androidx.core.content.ContextCompat
import com.valbero.app.R

/** 分享卡：品牌、标题、平台图标、二维码与底部标语绘制到一张 1080x1350 的图上。 */
object ShareCard {

    const val WIDTH = 1080
    const val HEIGHT = 1350

    /**
     * One string per row of '0'/'1' characters, where '1' marks a dark module; drawQrCard uses the
     * row count as the column count too, so every row must be at least that long.
     */
    private val QR_ROWS = arrayOf(
        "11111110010101010110101111111", "10000010101010011011001000001",
        "10111010010011001000101011101", "10111010111000001101101011101", "10111010111010010001001011101",
        "10000010011000101000101000001", "11111110101010101010101111111", "00000000110000101010100000000",
        "01011110101111101101011011010", "01000001110111010001010110010", "11011110011001100100011001100",
        "11010001101100011110000111001", "10101010011111111000111000010", "00111101110111101010001010111",
        "11011110010100001001001101001", "01111101100010011000101011100", "00101010101111000001100001001",
        "11000101101110000111110011000", "11011011000000001011100010001", "11111000100101111001011000101",
        "11011111110010001101111111100", "00000000100111010111100011100", "11111110000110110011101010100",
        "10000010110001110101100011011", "10111010101011001111111110011", "10111010101100000110000101110",
        "10111010011011111010110110011", "10000010110101101010011011101", "11111110001010110011100111000",
    )

    /**
     * Drawn left to right in this order; the row is centred from the array size, so adding an icon
     * shifts all of them.
     */
    private val PLATFORM_ICONS = intArrayOf(
        R.drawable.ic_platform_x, R.drawable.ic_platform_tiktok,
        R.drawable.ic_platform_douyin, R.drawable.ic_platform_kuaishou, R.drawable.ic_platform_bilibili,
        R.drawable.ic_platform_weibo, R.drawable.ic_platform_xiaohongshu,
    )

    fun render(context: Context, line: String): Bitmap {
        val bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        // Layers are painted back to front, so this order decides overlap, for example the QR card
        // covering the glows.
        canvas.drawColor(Color.rgb(5, 7, 11))
        drawGlow(canvas)
        drawBrand(context, canvas)
        drawHeadline(canvas, line)
        drawPlatforms(context, canvas)
        drawQrCard(canvas)
        drawCaption(canvas)
        return bitmap
    }

    /** 左上金色、右下紫色两团径向光晕。 */
    private fun drawGlow(canvas: Canvas) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        // The centre sits off canvas at (-60, -140) with radius 840, so only the fading edge of
        // the gold glow, alpha 46 down to 0, reaches the top-left corner.
        paint.shader = RadialGradient(
            -60f, -140f, 840f,
            intArrayOf(Color.argb(46, 250, 205, 16), Color.argb(0, 250, 205, 16)),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(0f, 0f, WIDTH.toFloat(), HEIGHT.toFloat(), paint)
        // This second full-rect pass blends over the first; the purple centre lies beyond the
        // bottom-right corner.
        paint.shader = RadialGradient(
            1210f, 1460f, 940f,
            intArrayOf(Color.argb(66, 124, 92, 252), Color.argb(0, 124, 92, 252)),
            floatArrayOf(0f, 1f),
            Shader.TileMode.CLAMP,
        )
        canvas.drawRect(0f, 0f, WIDTH.toFloat(), HEIGHT.toFloat(), paint)
    }

    private fun drawBrand(context: Context, canvas: Canvas) {
        drawRoundedLogo(canvas, context, 84f, 72f, 88f)
        val title = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(244, 246, 251)
            textSize = 50f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        }
        drawTextTopLeft(canvas, "X-Catch", 194f, 78f, title)
        val subtitle = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(139, 148, 166)
            textSize = 22f
            letterSpacing = 0.02f
        }
        drawTextTopLeft(canvas, "多平台视频与图片下载工具", 196f, 146f, subtitle)
    }

    private fun drawRoundedLogo(canvas: Canvas, context: Context, left: Float, top: Float, size: Float) {
        // When the logo cannot be decoded, only the logo is left out and the brand text is still
        // drawn.
        val logo = BitmapFactory.decodeResource(context.resources, R.drawable.ic_logo) ?: return
        val px = size.toInt()
        val rounded = Bitmap.createBitmap(px, px, Bitmap.Config.ARGB_8888)
        val roundedCanvas = Canvas(rounded)
        // The corner radius is size / 4.5, about 19.6 px for the 88 px logo; the source rect is
        // null, so the whole logo is scaled into the square.
        val radius = size / 4.5f
        val clip = Path().apply {
            addRoundRect(RectF(0f, 0f, size, size), radius, radius, Path.Direction.CW)
        }
        roundedCanvas.clipPath(clip)
        roundedCanvas.drawBitmap(
            logo,
            null,
            Rect(0, 0, px, px),
            Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG),
        )
        canvas.drawBitmap(rounded, left, top, null)
        rounded.recycle()
        logo.recycle()
    }

    /** 平台图标一行水平居中，每个裁成圆角方块。 */
    private fun drawPlatforms(context: Context, canvas: Canvas) {
        val iconSize = 64f
        val gap = 22f
        val top = 512f
        val icons = PLATFORM_ICONS
        // Total row width is 7 × 64 + 6 × 22 = 580, so the first icon starts at (1080 − 580) / 2 =
        // 250 and each step adds 86.
        var x = (WIDTH - (icons.size * iconSize + (icons.size - 1) * gap)) / 2f
        for (resId in icons) {
            val icon = bitmapFromDrawable(context, resId, iconSize.toInt())
            // A missing drawable leaves a blank slot; x still advances below, so the other icons
            // keep their positions.
            if (icon != null) {
                val clip = Path().apply {
                    addRoundRect(
                        RectF(x, top, x + iconSize, top + iconSize),
                        iconSize * 0.2f,
                        iconSize * 0.2f,
                        Path.Direction.CW,
                    )
                }
                // save and restore limit the rounded clip to this icon so later drawing is not
                // clipped.
                canvas.save()
                canvas.clipPath(clip)
                canvas.drawBitmap(icon, x, top, null)
                canvas.restore()
                icon.recycle()
            }
            x += iconSize + gap
        }
    }

    /** 按原始宽高比缩放并居中绘制到 size x size 的位图上。 */
    private fun bitmapFromDrawable(context: Context, resId: Int, size: Int): Bitmap? {
        val drawable = ContextCompat.getDrawable(context, resId) ?: return null
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val intrinsicWidth = drawable.intrinsicWidth
        val intrinsicHeight = drawable.intrinsicHeight
        // Android reports -1 as the intrinsic size for drawables that have none; those are
        // stretched to fill the square.
        if (intrinsicWidth > 0 && intrinsicHeight > 0) {
            // Fits the longer side to size and centres the shorter one. For example, a 48×24
            // drawable into 64 gives scale 1.33, bounds 64×32 and dy 16; coerceAtLeast(1) keeps
            // very thin shapes from vanishing.
            val scale = size.toFloat() / maxOf(intrinsicWidth, intrinsicHeight)
            val drawWidth = (intrinsicWidth * scale).toInt().coerceAtLeast(1)
            val drawHeight = (intrinsicHeight * scale).toInt().coerceAtLeast(1)
            val dx = (size - drawWidth) / 2
            val dy = (size - drawHeight) / 2
            drawable.setBounds(dx, dy, drawWidth + dx, drawHeight + dy)
        } else {
            drawable.setBounds(0, 0, size, size)
        }
        drawable.draw(canvas)
        return bitmap
    }

    /** 白色圆角卡片 + 阴影，再逐模块画二维码（四周留 4 格静区）。 */
    private fun drawQrCard(canvas: Canvas) {
        val card = RectF(270f, 620f, 810f, 1160f)
        val shadow = RectF(258f, 608f, 822f, 1172f)
        val shadowPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.argb(70, 0, 0, 0) }
        canvas.drawRoundRect(shadow, 46f, 46f, shadowPaint)
        val cardPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.WHITE }
        canvas.drawRoundRect(card, 40f, 40f, cardPaint)

        val modules = QR_ROWS.size
        val cell = 12f
        val quiet = 4
        // With 29 modules plus 4 quiet cells per side at 12 px, the code spans 444 px, so originX
        // = (1080 − 444) / 2 = 318. Starting at originY 668 it ends at 1112, leaving 48 px of
        // white on every side of the 540 px card.
        val originX = (WIDTH - (modules + quiet * 2) * cell) / 2f
        val originY = 668f
        val modulePaint = Paint().apply {
            color = Color.rgb(16, 22, 36)
            isAntiAlias = false
            style = Paint.Style.FILL
        }
        for (row in 0 until modules) {
            // Edges are truncated to whole pixels and computed from the index each time, so a
            // row's bottom equals the next row's top and non-anti-aliased modules meet without
            // gaps.
            val top = ((row + quiet) * cell + originY).toInt()
            val bottom = (originY + (row + quiet + 1) * cell).toInt()
            for (col in 0 until modules) {
                if (QR_ROWS[row][col] == '1') {
                    val left = ((col + quiet) * cell + originX).toInt()
                    val right = ((col + quiet + 1) * cell + originX).toInt()
                    canvas.drawRect(
                        left.toFloat(),
                        top.toFloat(),
                        right.toFloat(),
                        bottom.toFloat(),
                        modulePaint,
                    )
                }
            }
        }
    }

    private fun drawCaption(canvas: Canvas) {
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = Color.rgb(124, 134, 152)
            textSize = 23f
            letterSpacing = 0.04f
        }
        val text = "长按识别二维码 · 打开官网"
        // Subtracting the negative ascent makes 1204, just below the shadow's bottom at 1172, the
        // top of the text; x centres it by measured width.
        val baseline = 1204f - paint.fontMetrics.ascent
        canvas.drawText(text, (WIDTH - paint.measureText(text)) / 2f, baseline, paint)
    }

    /** 标题：字号从 52 逐级缩小，直到不超过 3 行；多行时最后一行用强调色。 */
    private fun drawHeadline(canvas: Canvas, line: String) {
        val text = line.trim()
        // A blank line draws no headline; the rest of the card is unaffected.
        if (text.isEmpty()) return
        var lines: List<String> = mutableListOf("")
        var size = 52f
        // Tries 52, 48, 44 and 40 and stops at the first size that gives at most three lines. If
        // 40 still gives more, the loop exits after one more step, so drawing uses 36 with the
        // lines wrapped at 40, and every line is drawn.
        while (size >= 40f) {
            val measurePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
                textSize = size
            }
            lines = wrap(measurePaint, text, 920f)
            if (lines.size <= 3) break
            size -= 4f
        }
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textSize = size
        }
        // Lines start at y = 236 and advance by 1.42 × size, about 73.8 px at 52.
        val lineHeight = size * 1.42f
        val metrics = paint.fontMetrics
        lines.forEachIndexed { index, content ->
            paint.color = if (index == lines.lastIndex && lines.size > 1) {
                Color.rgb(167, 139, 250)
            } else {
                Color.rgb(231, 234, 242)
            }
            canvas.drawText(content, 80f, 236f + index * lineHeight - metrics.ascent, paint)
        }
    }

    /**
     * 按 maxWidth 折行；未到末尾时优先在本行最后一个句读标点之后断开。
     */
    private fun wrap(paint: Paint, text: String, maxWidth: Float): List<String> {
        val result = ArrayList<String>()
        var index = 0
        while (index < text.length) {
            // Wraps per character, not per word. end grows while text[index, end) fits maxWidth,
            // so after the loop end − 1 is the longest fitting end.
            var end = index + 1
            val minEnd = end
            while (end <= text.length && paint.measureText(text, index, end) <= maxWidth) {
                end++
            }
            end -= 1
            // Forces at least one character per line even when that character alone exceeds
            // maxWidth, which keeps index advancing and the loop finite.
            end = end.coerceAtLeast(minEnd)

            // The final line is never shortened. breakAt > 0 ignores a mark in first position,
            // which would leave a one-character line. The mark stays at the end of its line, so a
            // candidate "你好，世界" yields "你好，".
            if (end < text.length) {
                val candidate = text.substring(index, end)
                val breakAt = candidate.indexOfLast { it in PUNCTUATION }
                if (breakAt > 0) end = index + breakAt + 1
            }
            result += text.substring(index, end)
            index = end
        }
        return result
    }

    /** 以文字顶部而非基线为定位点绘制。 */
    private fun drawTextTopLeft(canvas: Canvas, text: String, x: Float, top: Float, paint: Paint) {
        // Ascent is negative, so top − ascent moves the baseline down by the text's height above
        // the baseline.
        canvas.drawText(text, x, top - paint.fontMetrics.ascent, paint)
    }

    // 折行优先断开的标点
    private const val PUNCTUATION = "，。；！？、"
}
