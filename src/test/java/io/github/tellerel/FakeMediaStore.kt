/*
 * An in-memory ContentProvider that tests mount under the "media" authority. insert stores a copy
 * of the values under the table named by path segment 1 and gives each row the next id from one
 * counter shared by every table. query returns every row of that table whatever the selection or
 * sort. openFile opens a cache-dir file named after the table and id, creating it if needed.
 * delete and update change nothing.
 */
package io.github.tellerel

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/** The system's MediaStore for tests: rows in memory, each row's content in a file of its own. */
class FakeMediaStore : ContentProvider() {
    val rows = mutableMapOf<String, MutableList<ContentValues>>()
    /**
     * One counter for all tables, starting at 1, so ids never repeat across images and video.
     */
    private var nextId = 1L

    override fun onCreate() = true

    /**
     * pathSegments[1] picks "images" out of external/images/media. A URI with fewer than two
     * segments throws here.
     */
    private fun table(uri: Uri) = uri.pathSegments[1]

    override fun insert(uri: Uri, values: ContentValues?): Uri {
        // The values are copied before _id is added, so later changes by the caller do not reach
        // the stored row. Null values give a row holding only _id.
        val row = ContentValues(values ?: ContentValues()).apply { put("_id", nextId++) }
        rows.getOrPut(table(uri)) { mutableListOf() }.add(row)
        return ContentUris.withAppendedId(uri, row.getAsLong("_id"))
    }

    /**
     * The selection, its args and the sort order are all ignored. A projected column that a row
     * lacks yields a null cell, and a null projection returns only _id.
     */
    override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?): Cursor {
        val columns = projection ?: arrayOf("_id")
        return MatrixCursor(columns).apply { rows[table(uri)]?.forEach { row -> addRow(columns.map { row.get(it) }) } }
    }

    /**
     * The URI must end in a numeric id. For example, .../images/media/1 maps to media_images_1 in
     * the cache directory, whether or not such a row exists.
     */
    fun file(uri: Uri) = File(context!!.cacheDir, "media_${table(uri)}_${ContentUris.parseId(uri)}")

    /**
     * MODE_CREATE is always added, so even a read-only open of an id never written creates an
     * empty file.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.parseMode(mode) or ParcelFileDescriptor.MODE_CREATE)

    override fun getType(uri: Uri): String? = null
    /**
     * Nothing is removed, so rows and files stay in place after a delete.
     */
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
}
