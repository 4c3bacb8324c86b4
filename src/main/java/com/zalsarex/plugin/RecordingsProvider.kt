/*
 * Serves the spool to other apps through a ContentProvider whose subclass picks the spool
 * directory and the allowed callers. Each of query, openFile, delete, insert and update first
 * calls spool(), which checks the Binder calling uid and only then builds a Spool over the
 * subclass's directory. openFile and delete then use find() to pick one recording by matching the
 * uri against Spool.all(). query lists every recording as a row of COLUMNS.
 */
package com.zalsarex.plugin

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Binder
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileNotFoundException
import org.json.JSONObject
import us.mellalio.pocketbridge.Recording
import us.mellalio.pocketbridge.Spool

/**
 * Serves a plugin's finished recordings to Orlæg: query lists them, openFile reads one, and
 * delete removes one once the caller has taken it. A recording is named by the last two
 * segments of its uri: its day and its file name. Every call is refused with a
 * SecurityException unless [getCallers] allows the calling app.
 */
abstract class RecordingsProvider : ContentProvider() {
    /**
     * Read on every request: spool() builds a fresh Spool over this directory each time, so
     * nothing is cached between calls.
     */
    abstract fun spoolDir(context: Context): File

    /**
     * Called on every request, so a subclass may build its list anew each time, as ReaderProvider
     * does.
     */
    abstract fun getCallers(): AllowedCallers

    private fun spool(): Spool {
        val c = context!!
        // The check comes before the Spool is built, so a refused caller makes no file access.
        if (!getCallers().allows(c.packageManager, Binder.getCallingUid())) {
            throw SecurityException("this app may not read the recordings")
        }
        return Spool(spoolDir(c))
    }

    private fun find(spool: Spool, uri: Uri): Pair<Recording, File>? {
        val (date, file) = uri.pathSegments.takeLast(2).takeIf { it.size == 2 } ?: return null
        // A linear scan; the file name includes the extension, so "X" alone never matches "X.aac".
        return spool.all().firstOrNull { it.first.date == date && it.first.fileName == file }
    }

    override fun onCreate() = true

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?,
    ): Cursor {
        val spool = spool()
        val rows = MatrixCursor(COLUMNS)
        for ((rec, file) in spool.all()) {
            val capture = spool.capture(rec)
            // A sealed capture's duration_s wins over the Recording's own durationS. optInt gives
            // 0 when the JSON lacks the key.
            val durationS = capture?.let { JSONObject(it).optInt("duration_s") } ?: rec.durationS
            // Values go in COLUMNS order; capture is the raw JSON text, or null for a recording
            // that has none.
            rows.addRow(arrayOf(rec.date, rec.name, rec.fileName, durationS, file.length(), capture))
        }
        return rows
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // Always read-only, whatever mode the caller asks for.
        val (_, file) = find(spool(), uri) ?: throw FileNotFoundException(uri.toString())
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        val spool = spool()
        // An unknown uri counts as nothing deleted rather than an error.
        val (rec, _) = find(spool, uri) ?: return 0
        spool.remove(rec)
        return 1
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        // Checking access first means an unlisted caller gets SecurityException, not
        // UnsupportedOperationException.
        spool()
        throw UnsupportedOperationException("the recordings are read-only")
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        spool()
        throw UnsupportedOperationException("the recordings are read-only")
    }

    companion object {
        /**
         * The order must match the arrays that query passes to addRow.
         */
        val COLUMNS = arrayOf("date", "name", "file_name", "duration_s", "size", "capture")
    }
}
