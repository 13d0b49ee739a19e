/*
 * Looks up product names for barcodes in a read-only SQLite catalog, which is copied from the
 * app's bundled asset into no-backup storage the first time it is needed. lookup asks
 * OfflineCatalogKeyResolver for candidate keys, opens the database lazily through database(), and
 * queries each key in turn until one row has a non-blank name. The open handle is cached in a
 * volatile field and guarded by a lock. prepare() can open it early, close() releases it, and the
 * next lookup opens it again.
 */
package id.tellalio.app.lookup

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import java.io.Closeable
import java.io.File
import java.io.IOException

class OfflineBarcodeCatalogProvider(
    context: Context
) : ProductLookupProvider, Closeable {

    override val id = "offline_barcode_catalog"

    override val displayName = "Katalog Offline"

    override val requiresNetwork = false

    override val dataLicense = "Lisensi sumber belum diverifikasi"

    private val appContext = context.applicationContext

    /**
     * Serialises opening, installing and closing, so that two threads never copy the asset or open
     * the file at the same time.
     */
    private val lock = Any()

    @Volatile
    private var openedDb: SQLiteDatabase? = null

    /** Opens (installing from assets if needed) the catalog ahead of time; failures are ignored. */
    fun prepare() {
        // A failure swallowed here comes back on the next lookup, which calls database() again and
        // reports the failure as a non-retryable Error.
        runCatching { database() }
    }

    override fun lookup(barcode: String): LookupResult {
        val keys = OfflineCatalogKeyResolver.keys(barcode)
        // Blank input gives no keys, so the database is neither opened nor installed.
        if (keys.isEmpty()) {
            return LookupResult.NotFound(barcode, displayName)
        }

        val db = try {
            database()
        } catch (error: Exception) {
            return LookupResult.Error(
                barcode = barcode,
                source = displayName,
                message =
                    "Katalog offline tidak dapat dibuka: " +
                        (error.message ?: "kesalahan penyimpanan"),
                retryable = false
            )
        }
        // Keys are tried in the resolver's order and the first non-blank name wins. A row whose
        // name is null or blank falls through to the next key.
        for (key in keys) {
            db.query(
                TABLE_NAME,
                arrayOf("product_name"),
                "barcode = ?",
                arrayOf(key),
                null,
                null,
                null,
                "1"
            ).use { cursor ->
                if (!cursor.moveToFirst()) {
                    // This leaves only the use block, which closes the cursor, and the loop moves
                    // on to the next key.
                    return@use
                }
                val name = cursor.getString(0)?.trim().orEmpty()
                if (name.isNotEmpty()) {
                    return LookupResult.Found(
                        barcode = barcode,
                        name = name,
                        source = displayName,
                        sourceLicense = dataLicense,
                        confidence = "exact-barcode-match"
                    )
                }
            }
        }
        return LookupResult.NotFound(barcode, displayName)
    }

    private fun database(): SQLiteDatabase {
        // Double-checked opening: an unlocked read first, then a second check under the lock. A
        // handle that is no longer open counts as absent and is replaced.
        openedDb?.takeIf { it.isOpen }?.let { return it }

        synchronized(lock) {
            openedDb?.takeIf { it.isOpen }?.let { return it }

            val directory = File(appContext.noBackupFilesDir, "offline_catalog")
                .apply { mkdirs() }
            val target = File(directory, INSTALLED_FILENAME)
            // Only a missing or empty file triggers a copy. A non-empty file is reused as it
            // stands, so a changed asset is picked up only under a different INSTALLED_FILENAME.
            if (!target.isFile || target.length() == 0L) {
                installAsset(target)
            }

            return SQLiteDatabase.openDatabase(
                target.absolutePath,
                null,
                SQLiteDatabase.OPEN_READONLY
            ).also { openedDb = it }
        }
    }

    private fun installAsset(target: File) {
        val directory = target.parentFile
            ?: throw IOException("Folder katalog offline tidak tersedia")
        directory.mkdirs()
        // The copy is written to a .tmp sibling and then renamed, so an interrupted copy never
        // leaves a partial file under the target name. The delete clears any leftover from an
        // earlier failed attempt.
        val temporary = File(directory, "${target.name}.tmp")
        temporary.delete()

        appContext.assets.open(ASSET_NAME).use { input ->
            temporary.outputStream().buffered().use { output ->
                input.copyTo(output)
            }
        }
        if (temporary.length() == 0L) {
            temporary.delete()
            throw IOException("Asset katalog offline kosong")
        }

        // The old target is removed first so the rename has a free name. Every failure deletes the
        // temporary file and throws an IOException, which lookup turns into an Error.
        if (target.exists() && !target.delete()) {
            temporary.delete()
            throw IOException("Katalog offline lama tidak dapat diganti")
        }
        if (!temporary.renameTo(target)) {
            temporary.delete()
            throw IOException("Katalog offline tidak dapat dipasang")
        }
    }

    override fun close() {
        synchronized(lock) {
            // Once the handle is cleared, the next database() call opens the installed file again
            // without copying it.
            openedDb?.close()
            openedDb = null
        }
    }

    companion object {
        private const val ASSET_NAME = "barcode_catalog.db"
        private const val INSTALLED_FILENAME = "barcode_catalog_v1.db"
        private const val TABLE_NAME = "barcode_catalog"
    }
}
