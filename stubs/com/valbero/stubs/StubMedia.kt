// Stands in for the platforms' media CDNs: serves a stored post's files under
// /media/<platform>/<post id>/<v|i|a><n>.<ext> on any host, with Range (206), and as HLS
// (master + media playlist + MPEG-TS segments cut from the file at 188-byte packets) under
// /media/<platform>/<post id>/v<n>/ (the platform stub decides which it names). Also makes small sample media files for tests.
package com.valbero.stubs

import com.valbero.app.data.Platform
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import javax.imageio.ImageIO

object StubMedia {
    private const val PACKET = 188
    private const val SEG_PACKETS = 64
    private val dir: File by lazy { Files.createTempDirectory("stub-media").toFile().apply { deleteOnExit() } }

    /** URL of a post's media: kind 'v' video, 'i' image, 'a' avatar. */
    fun url(host: String, p: StubPost, kind: Char, index: Int = 0): String {
        val f = file(p, kind, index) ?: return ""
        return "https://$host/media/${p.platform.name.lowercase()}/${p.id}/$kind$index.${f.extension.ifEmpty { "bin" }}"
    }

    /** URL of the HLS master playlist made from a post's video. */
    fun hlsUrl(host: String, p: StubPost, index: Int = 0) =
        "https://$host/media/${p.platform.name.lowercase()}/${p.id}/v$index/master.m3u8"

    private fun file(p: StubPost, kind: Char, index: Int): File? = when (kind) {
        'v' -> p.videos.getOrNull(index)
        'i' -> p.images.getOrNull(index)
        'a' -> p.avatar.takeIf { index == 0 }
        else -> null
    }

    fun serve(req: Req): Resp? {
        val parts = req.path.removePrefix("/media/").split('/')
        if (parts.size !in 3..4) return null
        val platform = Platform.values().firstOrNull { it.name.lowercase() == parts[0] } ?: return null
        val post = Stubs.post(platform, parts[1]) ?: return Resp.text(404, "no such media")
        val name = parts[2]
        val kind = name.first()
        val index = name.drop(1).substringBefore('.').toIntOrNull() ?: return Resp.text(404, "no such media")
        val f = file(post, kind, index) ?: return Resp.text(404, "no such media")
        if (parts.size == 3) return range(req, f, mime(f))
        if (kind != 'v') return Resp.text(404, "no such media")
        val segs = ((f.length() + PACKET * SEG_PACKETS - 1) / (PACKET * SEG_PACKETS)).toInt()
        val file = parts[3]
        return when {
            file == "master.m3u8" -> Resp(200, "application/vnd.apple.mpegurl",
                ("#EXTM3U\n#EXT-X-STREAM-INF:BANDWIDTH=${f.length() * 8 / maxOf(segs, 1)},RESOLUTION=1280x720," +
                    "CODECS=\"avc1.640020,mp4a.40.2\"\nindex.m3u8\n").toByteArray())
            file == "index.m3u8" -> Resp(200, "application/vnd.apple.mpegurl", buildString {
                append("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:1\n#EXT-X-MEDIA-SEQUENCE:0\n#EXT-X-PLAYLIST-TYPE:VOD\n")
                for (i in 0 until segs) append("#EXTINF:1.000,\nseg$i.ts\n")
                append("#EXT-X-ENDLIST\n")
            }.toByteArray())
            file.startsWith("seg") && file.endsWith(".ts") -> {
                val i = file.removePrefix("seg").removeSuffix(".ts").toIntOrNull()?.takeIf { it in 0 until segs }
                    ?: return Resp.text(404, "no such segment")
                val start = i.toLong() * PACKET * SEG_PACKETS
                Resp(200, "video/mp2t", read(f, start, minOf(f.length(), start + PACKET * SEG_PACKETS) - start))
            }
            else -> Resp.text(404, "no such media")
        }
    }

    /** The whole file, or the part a `Range: bytes=a-b` header asks for (206), or 416 past the end. */
    fun range(req: Req, f: File, type: String): Resp {
        val len = f.length()
        val m = Regex("""bytes=(\d*)-(\d*)""").find(req.header("range").orEmpty())
            ?: return Resp(200, type, read(f, 0, len), listOf("Accept-Ranges" to "bytes"))
        val (a, b) = m.destructured
        val start = if (a.isEmpty()) maxOf(0, len - (b.toLongOrNull() ?: 0)) else a.toLong()
        val end = if (a.isEmpty() || b.isEmpty()) len - 1 else minOf(b.toLong(), len - 1)
        if (start >= len || start > end) return Resp(416, headers = listOf("Content-Range" to "bytes */$len"))
        return Resp(206, type, read(f, start, end - start + 1),
            listOf("Accept-Ranges" to "bytes", "Content-Range" to "bytes $start-$end/$len"))
    }

    private fun read(f: File, start: Long, n: Long): ByteArray =
        RandomAccessFile(f, "r").use { r -> ByteArray(n.toInt()).also { r.seek(start); r.readFully(it) } }

    fun mime(f: File): String = when (f.extension.lowercase()) {
        "mp4" -> "video/mp4"; "ts" -> "video/mp2t"; "png" -> "image/png"; "jpg", "jpeg" -> "image/jpeg"
        "webp" -> "image/webp"; "apk" -> "application/vnd.android.package-archive"; else -> "application/octet-stream"
    }

    /**
     * A small video file: name ending in .ts gives an MPEG-TS stream (PAT, PMT, then PES packets of
     * one H.264 elementary stream); any other name gives an MP4 (ftyp, mdat) of about [kb] KiB.
     */
    fun video(name: String, kb: Int = 40): File {
        val out = ByteArrayOutputStream()
        if (name.endsWith(".ts")) {
            fun packet(pid: Int, start: Boolean, cc: Int, payload: ByteArray) {
                val p = ByteArray(PACKET) { 0xFF.toByte() }
                p[0] = 0x47; p[1] = ((if (start) 0x40 else 0) or (pid shr 8)).toByte(); p[2] = pid.toByte()
                p[3] = (0x10 or (cc and 15)).toByte()
                payload.copyInto(p, 4, 0, minOf(payload.size, PACKET - 4)); out.write(p)
            }
            fun bytes(vararg v: Int) = ByteArray(v.size) { v[it].toByte() }
            packet(0, true, 0, bytes(0, 0x00, 0xB0, 0x0D, 0, 1, 0xC1, 0, 0, 0, 1, 0xF0, 0x00, 0, 0, 0, 0))
            packet(0x1000, true, 0, bytes(0, 0x02, 0xB0, 0x12, 0, 1, 0xC1, 0, 0, 0xE1, 0x00, 0xF0, 0, 0x1B, 0xE1, 0x00, 0xF0, 0, 0, 0, 0, 0))
            for (i in 0 until kb * 1024 / PACKET) {
                val pes = if (i % 16 == 0) bytes(0, 0, 1, 0xE0, 0, 0, 0x80, 0, 0, 0, 0, 0, 1, 0x09, 0xF0) else ByteArray(PACKET - 4) { (i + it).toByte() }
                packet(0x100, i % 16 == 0, i, pes)
            }
        } else {
            fun box(type: String, body: ByteArray) {
                val n = body.size + 8
                out.write(byteArrayOf((n shr 24).toByte(), (n shr 16).toByte(), (n shr 8).toByte(), n.toByte()))
                out.write(type.toByteArray()); out.write(body)
            }
            box("ftyp", "isom\u0000\u0000\u0002\u0000isomiso2avc1mp41".toByteArray())
            box("mdat", ByteArray(kb * 1024) { (it * 31).toByte() })
        }
        return File(dir, name).apply { writeBytes(out.toByteArray()) }
    }

    /** A real small PNG (or JPEG for a .jpg/.jpeg name) of a gradient, [w] x [h] pixels. */
    fun image(name: String, w: Int = 64, h: Int = 48): File {
        val img = BufferedImage(w, h, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until w) for (y in 0 until h) img.setRGB(x, y, (x * 4 shl 16) or (y * 5 shl 8) or 0x80)
        val f = File(dir, name)
        ImageIO.write(img, if (name.endsWith(".jpg") || name.endsWith(".jpeg")) "jpeg" else "png", f)
        return f
    }

    /** Pixel size of a stored image, or null when it cannot be read. */
    fun size(f: File): Pair<Int, Int>? = runCatching { ImageIO.read(f)?.let { it.width to it.height } }.getOrNull()
}
