/*
 * Writes and reads back local backup ZIP archives. save has ExportStorage supply the output
 * stream, and write fills it with the database file, every file under the evidence folder and a
 * short key=value info text. inspect unpacks an archive from a Uri into a new cache folder,
 * keeping only those three kinds of entry and capping their total size. It then opens the
 * extracted database read-only to check its integrity, version and product count. The entry names
 * used in write and inspect must stay identical for a backup to round-trip.
 */
package id.tellalio.app.util

import android.app.Activity
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import id.tellalio.app.TellaLioApp
import id.tellalio.app.data.CatalogDatabase
import java.io.File
import java.io.FileInputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/** Creates and validates self-contained local backups. */
object BackupArchive {
    /**
     * 256 × 1024 × 1024 = 268,435,456 bytes, counted across all extracted entries together, not
     * per entry.
     */
    private const val MAX_UNCOMPRESSED_BYTES = 256L * 1024L * 1024L

    fun save(activity: Activity): ExportStorage.SavedExport {
        val app = activity.application as TellaLioApp
        app.database.checkpoint()
        // The millisecond timestamp gives each save a distinct file name.
        val fileName = "tellalio-backup-${System.currentTimeMillis()}.zip"
        return ExportStorage.save(activity, "backup", fileName, "application/zip") { output ->
            write(app, output)
        }
    }

    private fun write(app: TellaLioApp, output: OutputStream) {
        val database = app.getDatabasePath(CatalogDatabase.DB_NAME)
        // Throws IllegalArgumentException before any ZIP entry is written.
        require(database.isFile) { "Database lokal tidak ditemukan." }
        var productCount = 0
        // The count is taken before zipping and stored only as informational text.
        app.database.readableDatabase.rawQuery("SELECT COUNT(*) FROM products", null).use { cursor ->
            if (cursor.moveToFirst()) productCount = cursor.getInt(0)
        }
        ZipOutputStream(output).use { zip ->
            zip.putNextEntry(ZipEntry("database/tellalio.db"))
            FileInputStream(database).use { it.copyTo(zip) }
            zip.closeEntry()

            val evidenceDir = File(app.filesDir, "evidence")
            if (evidenceDir.isDirectory) {
                // Files in nested folders are stored by bare file name, so the archive's evidence
                // folder is flat, which matches how inspect extracts it.
                evidenceDir.walkTopDown().filter { it.isFile }.forEach { file ->
                    zip.putNextEntry(ZipEntry("evidence/${file.name}"))
                    FileInputStream(file).use { it.copyTo(zip) }
                    zip.closeEntry()
                }
            }
            // inspect only parses created_at back; it rereads schema and product count from the
            // database itself.
            val info = buildString {
                appendLine("TellaLio backup")
                appendLine("schema=${CatalogDatabase.DB_VERSION}")
                appendLine("created_at=${System.currentTimeMillis()}")
                appendLine("products=$productCount")
            }
            zip.putNextEntry(ZipEntry("BACKUP_INFO.txt"))
            zip.write(info.toByteArray(Charsets.UTF_8))
            zip.closeEntry()
        }
    }

    data class Preview(
        val databaseFile: File,
        val evidenceDir: File?,
        val createdAt: Long?,
        val productCount: Int,
        val schema: Int
    )

    fun inspect(context: Context, uri: Uri): Preview {
        /**
         * The nanoTime suffix gives each inspect its own folder, and the extracted files stay
         * there for the caller to use through Preview.
         */
        val restoreDir = File(context.cacheDir, "restore-${System.nanoTime()}").apply { mkdirs() }
        val extractedDb = File(restoreDir, "tellalio.db")
        val evidenceDir = File(restoreDir, "evidence").apply { mkdirs() }
        var infoText = ""
        context.contentResolver.openInputStream(uri)?.use { raw ->
            ZipInputStream(raw).use { zip ->
                var total = 0L
                while (true) {
                    val entry = zip.nextEntry ?: break
                    // Backslash separators are normalised so the name checks below still match.
                    val name = entry.name.replace('\\', '/')
                    if (entry.isDirectory) continue
                    // Evidence entries are flattened into the evidence directory by file name.
                    val target = when {
                        name == "database/tellalio.db" -> extractedDb
                        name == "BACKUP_INFO.txt" -> File(restoreDir, "BACKUP_INFO.txt")
                        // File(name).name drops any folder part, so only the bare file name lands
                        // in evidenceDir; a name with nothing after the prefix yields null and is
                        // skipped.
                        name.startsWith("evidence/") -> File(evidenceDir, File(name).name).takeIf { name.substringAfter("evidence/").isNotBlank() }
                        else -> null
                    }
                    // Unrecognised entries are skipped by closeEntry without being read, so they
                    // do not count toward the size cap.
                    if (target != null) {
                        target.parentFile?.mkdirs()
                        target.outputStream().use { output ->
                            val buffer = ByteArray(DEFAULT_BUFFER_SIZE)
                            while (true) {
                                val read = zip.read(buffer)
                                if (read <= 0) break
                                total += read
                                // Throws as soon as the running total passes the cap; for example,
                                // a 200 MiB database followed by 60 MiB of evidence fails partway
                                // through the evidence.
                                require(total <= MAX_UNCOMPRESSED_BYTES) { "Isi backup terlalu besar." }
                                output.write(buffer, 0, read)
                            }
                        }
                        // Only the first 8192 characters of the info text are kept for parsing.
                        if (name == "BACKUP_INFO.txt") infoText = target.readText().take(8192)
                    }
                    zip.closeEntry()
                }
            }
        } ?: error("File backup tidak dapat dibuka.")
        require(extractedDb.isFile && extractedDb.length() > 0L) { "Backup tidak memiliki database TellaLio." }
        val (schema, count) = SQLiteDatabase.openDatabase(extractedDb.path, null, SQLiteDatabase.OPEN_READONLY).use { database ->
            val integrity = database.rawQuery("PRAGMA integrity_check", null).use { cursor ->
                if (cursor.moveToFirst()) cursor.getString(0) else "failed"
            }
            // The check returns a single "ok" row for a sound file; otherwise its first row is
            // included in the error message.
            require(integrity.equals("ok", ignoreCase = true)) { "Integritas database backup gagal: $integrity" }
            val version = database.version
            // Accepts only versions between the oldest restorable version and the current schema,
            // inclusive.
            require(version in CatalogDatabase.MIN_RESTORE_VERSION..CatalogDatabase.DB_VERSION) { "Versi database backup tidak didukung ($version)." }
            val products = database.rawQuery("SELECT COUNT(*) FROM products", null).use { cursor ->
                if (cursor.moveToFirst()) cursor.getInt(0) else 0
            }
            version to products
        }
        /**
         * A missing or non-numeric created_at line leaves createdAt null.
         */
        val createdAt = infoText.lineSequence()
            .firstOrNull { it.startsWith("created_at=") }
            ?.substringAfter('=')
            ?.toLongOrNull()
        return Preview(
            databaseFile = extractedDb,
            evidenceDir = evidenceDir.takeIf { it.listFiles()?.isNotEmpty() == true },
            createdAt = createdAt,
            productCount = count,
            schema = schema
        )
    }
}
