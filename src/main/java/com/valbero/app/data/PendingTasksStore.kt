/*
 * Keeps a set of pending post entries keyed by post id, loaded once from a JSON file in the app's
 * private files directory and rewritten in full after every change. Every read and write of the
 * map goes through one reentrant lock, and each public mutator changes the map and then calls
 * persist while still holding it. toJson and variantToJson flatten an entry, writing absent values
 * as empty strings or zero. fromJson and variantFromJson reverse this, turning blank strings and
 * non-positive numbers back into null.
 */
package com.valbero.app.data

import android.content.Context
import java.io.File
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONArray
import org.json.JSONObject

class PendingTasksStore(private val context: Context) {

    private val file = File(context.filesDir, "pending_tasks.json")
    private val lock = ReentrantLock()
    /**
     * Keyed by post id, so a second put for the same id replaces the earlier entry; mutableMapOf
     * keeps insertion order, which is also the order written to the file.
     */
    private val entries = mutableMapOf<String, PendingEntry>()

    init {
        // Runs during construction, so the first call to all() already sees what the file held.
        load()
    }

    fun all(): List<PendingEntry> = lock.withLock { entries.values.toList() }

    /**
     * The map is updated before writing, so it holds the new entry even when the returned Result
     * is a failure from the file write.
     */
    fun put(tweet: TweetInfo, sourceUrl: String?): Result<Unit> = lock.withLock {
        entries[tweet.id] = PendingEntry(tweet, sourceUrl)
        persist()
    }

    fun remove(tweetId: String) {
        // The file is rewritten only when an entry was actually removed, so an unknown id changes
        // nothing; this method returns no result.
        lock.withLock { if (entries.remove(tweetId) != null) persist() }
    }

    fun clear(): Result<Unit> = lock.withLock {
        entries.clear(); persist()
    }

    private fun load() {
        lock.withLock {
            // No file yet means the store starts empty.
            if (!file.exists()) return
            // A parse error stops the loop, but entries read before the bad element stay in the
            // map.
            runCatching {
                val arr = JSONArray(file.readText())
                for (i in 0 until arr.length()) {
                    val obj = arr.getJSONObject(i)
                    // Elements that fromJson rejects are skipped one by one without ending the
                    // load.
                    val entry = fromJson(obj) ?: continue
                    entries[entry.tweet.id] = entry
                }
            }
        }
    }

    // Caller must hold the lock.
    private fun persist(): Result<Unit> = runCatching {
        val arr = JSONArray()
        entries.values.forEach { arr.put(toJson(it)) }
        // Replaces the whole file with the current map each time, so the file never holds more
        // than the map.
        file.writeText(arr.toString())
    }

    private fun toJson(e: PendingEntry): JSONObject {
        val t = e.tweet
        val o = JSONObject()
        o.put("tweetId", t.id); o.put("authorName", t.authorName); o.put("screenName", t.screenName)
        // Null becomes an empty string here, and fromJson cannot tell the two apart afterwards.
        o.put("avatarUrl", t.avatarUrl ?: "")
        o.put("createdAt", t.createdAt ?: "")
        o.put("text", t.text)
        o.put("platform", t.platform.name)
        o.put("sourceUrl", e.sourceUrl ?: "")
        val vArr = JSONArray()
        t.videos.forEach { v ->
            val vo = JSONObject()
            vo.put("index", v.index)
            vo.put("kind", v.kind.name)
            vo.put("posterUrl", v.posterUrl ?: "")
            // A missing duration is stored as 0, and fromJson turns it back into null because it
            // keeps only values above 0.
            vo.put("durationMs", v.durationMs ?: 0L)
            vo.put("aspectRatioW", v.aspectRatioW ?: 0)
            vo.put("aspectRatioH", v.aspectRatioH ?: 0)
            vo.put("origWidth", v.origWidth ?: 0)
            vo.put("origHeight", v.origHeight ?: 0)
            vo.put("variants", JSONArray(v.variants.map { variantToJson(it) }))
            vo.put("audioVariants", JSONArray(v.audioVariants.map { variantToJson(it) }))
            vArr.put(vo)
        }
        val pArr = JSONArray()
        t.photos.forEach { p ->
            val po = JSONObject()
            po.put("index", p.index); po.put("url", p.url); po.put("width", p.width ?: 0); po.put("height", p.height ?: 0)
            pArr.put(po)
        }
        o.put("videos", vArr)
        o.put("photos", pArr)
        return o
    }

    private fun variantToJson(v: MediaVariant) = JSONObject().apply {
        put("bitrate", v.bitrate ?: 0L); put("contentType", v.contentType); put("url", v.url)
        put("width", v.width ?: 0); put("height", v.height ?: 0); put("fps", v.fps ?: 0)
        put("codec", v.codec ?: ""); put("backupUrls", JSONArray(v.backupUrls))
    }

    private fun fromJson(o: JSONObject): PendingEntry? {
        // optString gives an empty string when the key is absent, so an entry without an id is
        // dropped.
        val id = o.optString("tweetId"); if (id.isBlank()) return null
        // An absent or unrecognised platform name falls back to X, so one bad value does not drop
        // the entry.
        val platform = runCatching {
            Platform.valueOf(o.optString("platform", "X"))
        }.getOrDefault(Platform.X)

        val videos = o.optJSONArray("videos")?.let { arr ->
            (0 until arr.length()).map { i ->
                val v = arr.getJSONObject(i)
                VideoMedia(
                    index = v.optInt("index"),
                    kind = runCatching { MediaKind.valueOf(v.optString("kind", "VIDEO")) }
                        .getOrDefault(MediaKind.VIDEO),
                    posterUrl = v.optString("posterUrl").takeIf { it.isNotBlank() },
                    durationMs = v.optLong("durationMs").takeIf { it > 0 },
                    aspectRatioW = v.optInt("aspectRatioW").takeIf { it > 0 },
                    aspectRatioH = v.optInt("aspectRatioH").takeIf { it > 0 },
                    variants = v.optJSONArray("variants")?.let { va ->
                        (0 until va.length()).map { variantFromJson(va.getJSONObject(it)) }
                    } ?: emptyList(),
                    origWidth = v.optInt("origWidth").takeIf { it > 0 },
                    origHeight = v.optInt("origHeight").takeIf { it > 0 },
                    audioVariants = v.optJSONArray("audioVariants")?.let { aa ->
                        (0 until aa.length()).map { variantFromJson(aa.getJSONObject(it)) }
                    } ?: emptyList(),
                )
            }
        } ?: emptyList()

        val photos = o.optJSONArray("photos")?.let { arr ->
            (0 until arr.length()).map { i ->
                val p = arr.getJSONObject(i)
                PhotoMedia(
                    index = p.optInt("index"),
                    url = p.optString("url"),
                    width = p.optInt("width").takeIf { it > 0 },
                    height = p.optInt("height").takeIf { it > 0 }
                )
            }
        } ?: emptyList()

        // Entries with no videos and no photos are dropped, because they would give nothing to
        // download.
        if (videos.isEmpty() && photos.isEmpty()) return null

        val t = TweetInfo(
            id = id,
            authorName = o.optString("authorName"),
            screenName = o.optString("screenName"),
            avatarUrl = o.optString("avatarUrl"),
            createdAt = o.optString("createdAt").takeIf { it.isNotBlank() },
            text = o.optString("text"),
            videos = videos,
            photos = photos,
            platform = platform
        )
        return PendingEntry(t, o.optString("sourceUrl").takeIf { it.isNotBlank() })
    }

    /**
     * Mirrors variantToJson: stored zeros and empty strings become null, and a missing backupUrls
     * array becomes an empty list.
     */
    private fun variantFromJson(v: JSONObject) = MediaVariant(
        bitrate = v.optLong("bitrate").takeIf { it > 0 }, contentType = v.optString("contentType"),
        url = v.optString("url"), width = v.optInt("width").takeIf { it > 0 },
        height = v.optInt("height").takeIf { it > 0 }, fps = v.optInt("fps").takeIf { it > 0 },
        codec = v.optString("codec").takeIf { it.isNotBlank() },
        backupUrls = v.optJSONArray("backupUrls")?.let { arr ->
            (0 until arr.length()).map { arr.getString(it) }
        } ?: emptyList(),
    )

    /**
     * Pairs a post with the URL it came from, or null when none was given.
     */
    data class PendingEntry(val tweet: TweetInfo, val sourceUrl: String?)
}
