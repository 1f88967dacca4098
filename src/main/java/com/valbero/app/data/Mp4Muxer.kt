/*
 * Joins MP4 media into one MP4 file by reading samples with MediaExtractor and writing them
 * through MediaMuxer. It works either from one fragmented file with an optional audio file
 * (muxFmp4) or from ordered lists of segment files (mux). Each path first makes read-only passes
 * for track formats and timestamps, then adds tracks and starts the muxer, then copies every
 * sample with a rewritten presentation time. For segment lists, each segment's first/last PTS and
 * sample count produce base offsets that place segments end to end, and a global shift moves the
 * earliest sample toward zero. Every extractor is released in a finally block, and the muxer is
 * released even when writing throws.
 */
package com.valbero.app.data

import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import java.io.File
import java.nio.ByteBuffer

/**
 * Merges per-chunk MP4s into ONE mp4 using Android's built-in MediaExtractor + MediaMuxer.
 *
 * Audio may come from separate audio segments or be interleaved inside each video segment.
 *
 * The crucial part is the timeline: a naive concat of segments whose timestamps each
 * restart at 0 makes the whole file about one segment long. We therefore (a) pre-scan
 * every segment for its PTS span and codec config, then (b) assign each segment a
 * cumulative time base so the final timeline spans all segments.
 */
object Mp4Muxer {

    /**
     * Each sample is read whole into a direct buffer of this capacity (8 MiB), and one buffer is
     * reused for every sample within a pass.
     */
    private const val MAX_SAMPLE = 8 * 1024 * 1024 // read buffer size per sample

    /**
     * Remuxes a fragmented mp4 [videoFile] into [outFile]. [audioFile] provides the audio
     * track when it exists; otherwise audio is taken from [videoFile] itself.
     */
    fun muxFmp4(videoFile: File, audioFile: File?, outFile: File) {
        // When audioFile is null or missing, audio is looked for inside the video file itself,
        // which may hold none.
        val audioSrc = if (audioFile != null && audioFile.exists()) audioFile else videoFile
        val videoFormat = readFormat(videoFile, "video/")
            ?: throw IllegalArgumentException("no video track found in segments")
        // A null format here yields a video-only output, because aTrack stays -1 below.
        val audioFormat = readFormat(audioSrc, "audio/")

        // Shift all outgoing samples by the earliest PTS of both tracks so the output begins at 0.
        val globalShift = -minOf(fmp4MinTime(videoFile, "video/"), fmp4MinTime(audioSrc, "audio/"))

        val muxer = MediaMuxer(outFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        try {
            // All tracks must be added before start(), which is why both formats are resolved
            // before the muxer is created.
            val vTrack = muxer.addTrack(videoFormat)
            val aTrack = if (audioFormat != null) muxer.addTrack(audioFormat) else -1
            muxer.start()
            // Tracks are copied one after the other, the whole video track first, rather than
            // interleaved by time.
            writeFmp4Track(videoFile, "video/", muxer, vTrack, globalShift)
            if (aTrack >= 0) writeFmp4Track(audioSrc, "audio/", muxer, aTrack, globalShift)
            // stop() finalizes the file; if it or any write throws, the exception propagates while
            // release still runs.
            muxer.stop()
        } finally {
            // Errors from release are swallowed so they cannot replace an exception already thrown
            // from the try block.
            try { muxer.release() } catch (_: Exception) {}
        }
    }

    private fun readFormat(file: File, mimePrefix: String): MediaFormat? {
        val ex = MediaExtractor()
        // An unreadable file gives null, the same result as a file without a matching track.
        try { ex.setDataSource(file.absolutePath) } catch (_: Exception) { return null }
        return try {
            val tx = findTrackIdx(ex, mimePrefix) ?: return null
            ex.getTrackFormat(tx)
        } finally {
            ex.release()
        }
    }

    /**
     * Returns the first track whose MIME begins with the prefix; a track with no MIME is read as
     * an empty string and never matches a non-empty prefix.
     */
    private fun findTrackIdx(ex: MediaExtractor, mimePrefix: String): Int? {
        for (i in 0 until ex.trackCount) {
            val mime = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME) ?: ""
            if (mime.startsWith(mimePrefix)) return i
        }
        return null
    }

    /** Earliest PTS of a track in [file], used to compute a global movie time-shift. */
    private fun fmp4MinTime(file: File, mimePrefix: String): Long {
        val ex = MediaExtractor()
        try {
            ex.setDataSource(file.absolutePath)
            // A missing track counts as time 0, so it pulls the minimum taken by the caller down
            // to 0 and the shift to 0.
            val tx = findTrackIdx(ex, mimePrefix) ?: return 0L
            ex.selectTrack(tx)
            var min = Long.MAX_VALUE
            // Every sample is read only to step through its timestamp; taking the minimum over all
            // samples covers timestamps that are not in increasing order.
            val buf = ByteBuffer.allocateDirect(MAX_SAMPLE)
            while (true) {
                buf.clear()
                if (ex.readSampleData(buf, 0) < 0) break
                val t = ex.sampleTime
                if (t < min) min = t
                ex.advance()
            }
            // MAX_VALUE still set means no sample was read, reported as 0.
            return if (min == Long.MAX_VALUE) 0L else min
        } catch (_: Exception) {
            // Any extractor failure also reports 0 rather than aborting the mux.
            return 0L
        } finally {
            ex.release()
        }
    }

    /** Copy one fmp4 track's samples into [muxer], shifted by [shift] so output begins at 0. */
    private fun writeFmp4Track(
        file: File, mimePrefix: String, muxer: MediaMuxer, muxTrack: Int, shift: Long,
    ) {
        val ex = MediaExtractor()
        try {
            ex.setDataSource(file.absolutePath)
            // A file without the requested track writes nothing for it.
            val tx = findTrackIdx(ex, mimePrefix) ?: return
            ex.selectTrack(tx)
            val info = MediaCodec.BufferInfo()
            val buf = ByteBuffer.allocateDirect(MAX_SAMPLE)
            while (true) {
                buf.clear()
                val size = ex.readSampleData(buf, 0)
                if (size < 0) break
                // Position and limit are set explicitly so the muxer takes exactly the size bytes
                // just read.
                buf.position(0)
                buf.limit(size)
                info.offset = 0
                info.size = size
                // Example: a sampleTime of 5_000_000 with a shift of -5_000_000 is written at 0.
                info.presentationTimeUs = ex.sampleTime + shift
                // Only the sync flag is carried over, as a key-frame flag; all other extractor
                // flags are dropped.
                info.flags = if (ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0)
                    MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                muxer.writeSampleData(muxTrack, buf, info)
                ex.advance()
            }
        } finally {
            ex.release()
        }
    }

    /**
     * @param videoSegments ordered source mp4s for the video track (and audio, interleaved).
     * @param audioSegments ordered source audio mp4s; null or empty means audio is interleaved in videoSegments.
     */
    fun mux(videoSegments: List<File>, audioSegments: List<File>?, outFile: File) {
        // An empty video list throws IllegalArgumentException before any file is opened.
        require(videoSegments.isNotEmpty()) { "no video segments" }
        // An empty audio list is treated like null, which selects interleaved mode.
        val audioSrc = audioSegments?.takeIf { it.isNotEmpty() }

        val video = scanGroup(videoSegments, "video/")
            ?: throw IllegalArgumentException("no video track found in segments")
        // audio is null when no scanned file has an audio track, giving video-only output.
        val audio = if (audioSrc != null) scanGroup(audioSrc, "audio/")
                    else scanGroup(videoSegments, "audio/")

        // With separate audio segments each stream is packed on its own timeline; with
        // interleaved audio both tracks share per-slice bases.
        val videoBases: List<Long>; val audioBases: List<Long>
        if (audioSrc != null) {
            videoBases = cumulativeBases(video.perSegment)
            audioBases = cumulativeBases(audio?.perSegment ?: emptyList())
        } else {
            // Both streams get the same list, so slice i of video and audio starts at one shared
            // base.
            val combined = combinedBases(video.perSegment, audio?.perSegment ?: emptyList())
            videoBases = combined; audioBases = combined
        }
        // Shift the combined timeline so the muxed media begins at zero instead of the first
        // captured source timestamp. Both streams move by the same amount to preserve sync.
        val firstTime = minOf(
            firstSampleTime(video, videoBases),
            if (audio != null) firstSampleTime(audio, audioBases) else Long.MAX_VALUE,
        )
        // Example: if the first video PTS is 2_000_000 and the first audio PTS is 1_950_000, every
        // sample is moved by -1_950_000.
        val globalShift = -firstTime

        val muxer = MediaMuxer(outFile.absolutePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        try {
            // scanGroup only returns a GroupScan with a non-null format, so this never throws
            // here.
            val vTrack = muxer.addTrack(requireNotNull(video.format))
            val aTrack = if (audio != null && audio.format != null) muxer.addTrack(audio.format) else -1
            muxer.start()

            writeGroup(muxer, vTrack, videoSegments, video, videoBases, globalShift)
            if (aTrack >= 0 && audio != null)
                // The files passed here are the same list that produced audio's scan, so
                // per-segment indices line up.
                writeGroup(muxer, aTrack, audioSrc ?: videoSegments, audio, audioBases, globalShift)

            muxer.stop()
        } finally {
            try { muxer.release() } catch (_: Exception) {}
        }
    }

    /**
     * count 0 marks a segment with no readable samples; its PTS fields are then 0.
     */
    private class SegStat(val firstPts: Long, val lastPts: Long, val count: Int)
    private class GroupScan(val format: MediaFormat?, val perSegment: List<SegStat>)

    /**
     * Adds exactly one SegStat per file, in order, so index i matches files[i] and bases[i] in
     * writeGroup.
     */
    private fun scanGroup(files: List<File>, mimePrefix: String): GroupScan? {
        val per = mutableListOf<SegStat>()
        var format: MediaFormat? = null
        val buf = ByteBuffer.allocateDirect(MAX_SAMPLE)
        for (f in files) {
            val ex = MediaExtractor()
            try {
                ex.setDataSource(f.absolutePath)
                val tx = (0 until ex.trackCount).firstOrNull {
                    (ex.getTrackFormat(it).getString(MediaFormat.KEY_MIME) ?: "").startsWith(mimePrefix)
                }
                if (tx == null) {
                    // A file lacking the track still gets a placeholder, keeping indices aligned.
                    per.add(SegStat(0, 0, 0))
                } else {
                    // The format comes from the first file that has the track; formats of later
                    // files are not compared.
                    if (format == null) format = ex.getTrackFormat(tx)
                    per.add(scanSegment(ex, tx, buf))
                }
            } catch (_: Exception) {
                // Open or read failures also leave a placeholder instead of aborting the scan.
                per.add(SegStat(0, 0, 0))
            } finally {
                ex.release()
            }
        }
        /**
         * Null when no file held a matching track.
         */
        return format?.let { GroupScan(it, per) }
    }

    private fun scanSegment(ex: MediaExtractor, tx: Int, buf: ByteBuffer): SegStat {
        ex.selectTrack(tx)
        var first = Long.MAX_VALUE
        var last = Long.MIN_VALUE
        var count = 0
        while (true) {
            buf.clear()
            if (ex.readSampleData(buf, 0) < 0) break
            val t = ex.sampleTime
            if (t < first) first = t
            if (t > last) last = t
            count++
            ex.advance()
        }
        // Empty segments report 0/0/0 instead of the MAX_VALUE/MIN_VALUE sentinels.
        return if (count > 0) SegStat(first, last, count) else SegStat(0, 0, 0)
    }

    // Lay segments end-to-end on a single timeline using each segment's real span, so the
    // resulting mp4 covers the full recording instead of entangling per-segment timestamps.
    private fun cumulativeBases(stats: List<SegStat>): List<Long> {
        // The base of segment i is the first segment's start plus the sum of spanPlusStep over
        // earlier segments, less segment i's own first PTS, so segments whose timestamps restart
        // at 0 and segments whose timestamps continue both land end to end; empty segments still
        // receive a base but do not advance it. Example: 30 samples from 0 to 966_666 advance the
        // base by 999_999.
        val bases = ArrayList<Long>(stats.size)
        var base = stats.firstOrNull { it.count > 0 }?.firstPts ?: 0L
        for (st in stats) {
            bases.add(base - st.firstPts)
            if (st.count > 0) base += spanPlusStep(st)
        }
        return bases
    }

    /** Shared per-slice bases: each slice advances by the longer of video/audio spans. */
    private fun combinedBases(videoStats: List<SegStat>, audioStats: List<SegStat>): List<Long> {
        // Iterates over video indices only: audio entries beyond the video count are ignored, and
        // missing ones count as empty. Example: a video advance of 999_999 and an audio advance of
        // 1_023_333 grow the base by 1_023_333. Each slice's earliest PTS is taken off both
        // streams, as in cumulativeBases, so they keep their offset to each other.
        val bases = ArrayList<Long>(videoStats.size)
        fun origin(i: Int) = listOfNotNull(videoStats[i], audioStats.getOrNull(i)).filter { it.count > 0 }.minOfOrNull { it.firstPts }
        var base = videoStats.indices.firstNotNullOfOrNull(::origin) ?: 0L
        for (i in videoStats.indices) {
            bases.add(base - (origin(i) ?: 0L))
            val v = videoStats[i]
            val a = if (i < audioStats.size) audioStats[i] else SegStat(0, 0, 0)
            if (v.count > 0 || a.count > 0) base += maxOf(spanPlusStep(v), spanPlusStep(a))
        }
        return bases
    }

    // Segment span plus one average sample step (a default step for single-sample segments).
    private fun spanPlusStep(st: SegStat): Long {
        if (st.count <= 0) return 0L
        val span = st.lastPts - st.firstPts
        // Integer division; example: samples at 0, 40_000 and 80_000 give a span of 80_000 and a
        // step of 40_000, so the result is 120_000.
        val step = if (st.count > 1) span / (st.count - 1) else 33_333L
        return span + step
    }

    /** First PTS of the first non-empty segment in [scan] plus its base, or 0 if there is none. */
    private fun firstSampleTime(scan: GroupScan, bases: List<Long>): Long =
        scan.perSegment.withIndex().firstOrNull { it.value.count > 0 }?.let { it.value.firstPts + bases.getOrElse(it.index) { 0L } } ?: 0L

    /**
     * Copies samples from each file into muxTrack at its segment's base plus the global shift,
     * skipping segments whose scan found no samples.
     */
    private fun writeGroup(
        muxer: MediaMuxer,
        muxTrack: Int,
        files: List<File>,
        scan: GroupScan,
        bases: List<Long>,
        globalShift: Long,
    ) {
        val info = MediaCodec.BufferInfo()
        val buf = ByteBuffer.allocateDirect(MAX_SAMPLE)
        for (si in files.indices) {
            val st = scan.perSegment.getOrNull(si) ?: SegStat(0, 0, 0)
            if (st.count <= 0) continue
            val base = bases.getOrElse(si) { 0L }
            val ex = MediaExtractor()
            try {
                ex.setDataSource(files[si].absolutePath)
                // The track kind comes from the scan's format; continue inside try still runs the
                // finally release.
                val srcTrack = findTrackIdx(ex, if (isVideoScan(scan)) "video/" else "audio/") ?: continue
                ex.selectTrack(srcTrack)
                while (true) {
                    buf.clear()
                    val size = ex.readSampleData(buf, 0)
                    if (size < 0) break
                    buf.position(0); buf.limit(size)
                    info.offset = 0
                    info.size = size
                    // Example: a sampleTime of 2_100_000 with base 1_000_000 and shift -2_000_000
                    // is written at 1_100_000.
                    info.presentationTimeUs = ex.sampleTime + base + globalShift
                    info.flags = if (ex.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
                    muxer.writeSampleData(muxTrack, buf, info)
                    ex.advance()
                }
            } finally {
                ex.release()
            }
        }
    }

    /**
     * A null format or a non-video MIME makes writeGroup read the audio track.
     */
    private fun isVideoScan(scan: GroupScan): Boolean =
        scan.format?.getString(MediaFormat.KEY_MIME)?.startsWith("video/") == true
}
