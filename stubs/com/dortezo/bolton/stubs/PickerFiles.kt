package com.dortezo.bolton.stubs

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import java.io.File
import java.nio.file.Files
import org.robolectric.Robolectric

/**
 * Stand-in for the storage behind the system's document pickers (a host part): a content provider
 * serving the files of one folder, with their OpenableColumns, for reading and writing.
 */
class PickerFiles : ContentProvider() {
    override fun onCreate() = true

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
                       selectionArgs: Array<out String>?, sortOrder: String?): Cursor {
        val file = fileOf(uri)
        return MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE))
            .apply { addRow(arrayOf(file.name, file.length())) }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(fileOf(uri), ParcelFileDescriptor.parseMode(mode))

    override fun getType(uri: Uri) = "application/octet-stream"
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "com.dortezo.bolton.stubs.pickerfiles"
        val folder: File by lazy { Files.createTempDirectory("picker").toFile() }

        fun register() {
            Robolectric.setupContentProvider(PickerFiles::class.java, AUTHORITY)
        }

        /** A picker's answer: the content URI of the file [name] in the folder. */
        fun uri(name: String): Uri = Uri.parse("content://$AUTHORITY/$name")

        fun fileOf(uri: Uri) = File(folder, uri.lastPathSegment!!)
    }
}
