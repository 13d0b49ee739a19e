package id.tellalio.app.util

import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.core.content.FileProvider
import id.tellalio.app.R
import java.io.File
import java.io.IOException
import java.io.OutputStream

/** Saves export and backup files where the user can find, open and share them. */
object ExportStorage {
    data class SavedExport(val uri: Uri, val relativeFolder: String)

    private val EXTENSIONS = mapOf(
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" to "xlsx",
        "application/vnd.ms-excel" to "xls",
        "application/zip" to "zip",
        "text/csv" to "csv",
    )

    /**
     * Creates [fileName] (the extension of [mimeType] added when missing) in Downloads/<app>/[folder]
     * on Android 10 and later, or in the app's exports/[folder] shared through the FileProvider
     * before that. [writer] fills the stream, which is closed here; on failure the partial file is
     * removed and the error thrown.
     */
    fun save(
        context: Context,
        folder: String,
        fileName: String,
        mimeType: String,
        writer: (OutputStream) -> Unit,
    ): SavedExport {
        val extension = EXTENSIONS[mimeType]
        val name = if (extension == null || fileName.endsWith(".$extension", ignoreCase = true)) fileName else "$fileName.$extension"
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            val directory = File(context.filesDir, "exports/$folder").apply { mkdirs() }
            val file = File(directory, name)
            try {
                file.outputStream().use(writer)
            } catch (error: Throwable) {
                file.delete()
                throw error
            }
            return SavedExport(FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", file), "exports/$folder")
        }
        val relativeFolder = "${Environment.DIRECTORY_DOWNLOADS}/${context.getString(R.string.app_name)}/$folder"
        val resolver = context.contentResolver
        val values = ContentValues().apply {
            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
            put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
            put(MediaStore.MediaColumns.RELATIVE_PATH, relativeFolder)
            put(MediaStore.MediaColumns.IS_PENDING, 1)
        }
        val uri = resolver.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
            ?: throw IOException(context.getString(R.string.export_destination_file_failed))
        try {
            val output = resolver.openOutputStream(uri)
                ?: throw IOException(context.getString(R.string.export_destination_file_failed))
            output.use(writer)
            resolver.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
        } catch (error: Throwable) {
            resolver.delete(uri, null, null)
            throw error
        }
        return SavedExport(uri, relativeFolder)
    }
}
