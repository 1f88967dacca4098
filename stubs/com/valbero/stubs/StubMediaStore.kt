// Stands in for the device's MediaProvider (authority "media"), which Robolectric does not run: rows in
// SQLite, bytes in files under the app's files dir, for content://media/<volume>/video/media,
// .../images/media, .../audio/media, .../downloads and .../file (with /<id> for one row).
package com.valbero.stubs

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.ParcelFileDescriptor
import org.robolectric.Robolectric
import java.io.File

/**
 * No caller ownership or permission is checked on insert, update, delete or open, unlike
 * MediaProvider on Android 10 and later, which limits an app without storage permission to its own
 * items.
 */
class StubMediaStore : ContentProvider() {
    private lateinit var db: SQLiteDatabase
    private val root: File get() = File(context!!.filesDir, "storage/emulated/0")

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, media_type INTEGER, _display_name TEXT, " +
                "relative_path TEXT, mime_type TEXT, _size INTEGER, duration INTEGER, width INTEGER, height INTEGER, " +
                "date_added INTEGER, date_modified INTEGER, is_pending INTEGER DEFAULT 0, _data TEXT, title TEXT)",
        )
        return true
    }

    /** media_type of a collection URI (null: every row), and the row id when the URI names one. */
    private fun parse(uri: Uri): Pair<Int?, Long?> {
        val seg = uri.pathSegments
        // Only the second path segment is read, so the volume name is ignored and every volume
        // shares one table, unlike MediaProvider, which keeps the internal volume apart; downloads
        // here lists every row, while MediaProvider's Downloads collection holds only downloaded
        // items.
        val type = when (seg.getOrNull(1)) {
            "images" -> 1; "audio" -> 2; "video" -> 3; "file", "downloads" -> null
            else -> throw IllegalArgumentException("Unknown URL $uri")
        }
        val id = seg.lastOrNull()?.toLongOrNull()
        return type to id
    }

    private fun where(uri: Uri, selection: String?, args: Array<out String>?): Pair<String?, Array<String>> {
        val (type, id) = parse(uri)
        val parts = listOfNotNull(type?.let { "media_type = $it" }, id?.let { "_id = $it" }, selection?.let { "($it)" })
        return parts.joinToString(" AND ").ifEmpty { null } to (args?.map { it }?.toTypedArray() ?: emptyArray())
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val (w, a) = where(uri, selection, args)
        return db.query("files", projection?.map { it }?.toTypedArray(), w, a, null, null, sort)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val (type, _) = parse(uri)
        val v = ContentValues(values ?: ContentValues())
        val mime = v.getAsString("mime_type").orEmpty()
        v.put("media_type", type ?: when { mime.startsWith("image/") -> 1; mime.startsWith("audio/") -> 2; mime.startsWith("video/") -> 3; else -> 0 })
        val dir = v.getAsString("relative_path")?.trimEnd('/')?.plus('/')
            ?: when (type) { 1 -> "Pictures/"; 3 -> "Movies/"; 2 -> "Music/"; else -> "Download/" }
        v.put("relative_path", dir)
        // Like MediaProvider, a name already taken in the folder gets " (n)" before its extension.
        val wanted = v.getAsString("_display_name") ?: "file"
        var name = wanted
        var n = 0
        while (db.query("files", arrayOf("_id"), "relative_path = ? AND _display_name = ?", arrayOf(dir, name), null, null, null)
                .use { it.count > 0 }) {
            n++
            name = if ('.' in wanted) "${wanted.substringBeforeLast('.')} ($n).${wanted.substringAfterLast('.')}" else "$wanted ($n)"
        }
        v.put("_display_name", name)
        if (!v.containsKey("_data")) v.put("_data", File(File(root, dir), name).absolutePath)
        val now = System.currentTimeMillis() / 1000
        if (!v.containsKey("date_added")) v.put("date_added", now)
        v.put("date_modified", now)
        File(v.getAsString("_data")).parentFile?.mkdirs()
        val id = db.insert("files", null, v)
        val base = uri.pathSegments.takeWhile { it.toLongOrNull() == null }.joinToString("/")
        return ContentUris.withAppendedId(Uri.parse("content://media/$base"), id)
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?): Int {
        val (w, a) = where(uri, selection, args)
        val v = ContentValues(values ?: return 0)
        val n = db.update("files", v, w, a)
        // Publishing a row (is_pending = 0) records the size of what was written.
        if (v.getAsInteger("is_pending") == 0) files(w, a).forEach { (id, f) ->
            db.execSQL("UPDATE files SET _size = ? WHERE _id = ?", arrayOf<Any>(f.length(), id))
        }
        return n
    }

    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val (w, a) = where(uri, selection, args)
        files(w, a).forEach { it.second.delete() }
        return db.delete("files", w, a)
    }

    private fun files(w: String?, a: Array<String>): List<Pair<Long, File>> =
        db.query("files", arrayOf("_id", "_data"), w, a, null, null, null).use { c ->
            generateSequence { if (c.moveToNext()) c.getLong(0) to File(c.getString(1)) else null }.toList()
        }

    override fun getType(uri: Uri): String? {
        val (w, a) = where(uri, null, null)
        return db.query("files", arrayOf("mime_type"), w, a, null, null, null).use { if (it.moveToFirst()) it.getString(0) else null }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        if (parse(uri).second == null) throw java.io.FileNotFoundException("No item at $uri")
        val (w, a) = where(uri, null, null)
        val f = files(w, a).firstOrNull()?.second ?: throw java.io.FileNotFoundException("No item at $uri")
        f.parentFile?.mkdirs()
        return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode))
    }

    companion object {
        /** Registers a fresh media store for authority "media". */
        fun install(): StubMediaStore = Robolectric.setupContentProvider(StubMediaStore::class.java, "media")
    }
}
