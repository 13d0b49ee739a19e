package id.tellalio.app.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID

class CatalogDatabase(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION
) {
    /**
     * Returns only the newest active import. The summary carries just the first 8 of its rows,
     * ordered by barcode.
     */
    fun latestPosCatalogImport(): PosCatalogImportSummary? {
        readableDatabase.rawQuery(
            "SELECT session_uuid, file_name, source_label, imported_at, total_rows,\n" +
                "                      matched_products, item_codes_updated, details_filled, waiting_for_scan, failed_rows, active\n" +
                "               FROM pos_catalog_imports WHERE active = 1 ORDER BY imported_at DESC LIMIT 1",
            null
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            val sessionUuid = cursor.getString(0)!!
            return PosCatalogImportSummary(
                sessionUuid,
                cursor.getString(1),
                cursor.getString(2),
                cursor.getLong(3),
                cursor.getInt(4),
                cursor.getInt(5),
                cursor.getInt(6),
                cursor.getInt(7),
                cursor.getInt(8),
                cursor.getInt(9),
                cursor.getInt(10) == 1,
                // Only a short preview of the rows is attached to the summary.
                posCatalogImportRows(sessionUuid, 8)
            )
        }
    }

    /**
     * The limit is clamped to 1..50000, so 0 or a negative value still returns one row.
     */
    fun posCatalogImportRows(sessionUuid: String, limit: Int = 1000): List<PosCatalogImportRow> {
        val list = ArrayList<PosCatalogImportRow>()
        readableDatabase.query(
            "pos_catalog_import_rows",
            null,
            "session_uuid = ?",
            arrayOf(sessionUuid),
            null,
            null,
            "barcode ASC",
            limit.coerceIn(1, 50000).toString()
        ).use { cursor ->
            while (cursor.moveToNext()) {
                list += PosCatalogImportRow(
                    cursor.getString(cursor.getColumnIndexOrThrow("barcode")),
                    cursor.getString(cursor.getColumnIndexOrThrow("item_code")),
                    cursor.stringOrNull(cursor.getColumnIndexOrThrow("name")),
                    cursor.stringOrNull(cursor.getColumnIndexOrThrow("brand")),
                    cursor.stringOrNull(cursor.getColumnIndexOrThrow("manufacturer")),
                    cursor.stringOrNull(cursor.getColumnIndexOrThrow("category")),
                    cursor.stringOrNull(cursor.getColumnIndexOrThrow("unit")),
                    cursor.stringOrNull(cursor.getColumnIndexOrThrow("external_pos_id"))
                )
            }
        }
        return list
    }

    /**
     * Undoes the newest active import. Its row is kept but marked inactive, so the next call works
     * on the next newest active import. Returns null when there is no active import.
     */
    fun deleteLatestPosCatalogImport(): PosCatalogImportSummary? {
        val summary = latestPosCatalogImport() ?: return null
        val db = writableDatabase
        val restored = ArrayList<Product>()
        db.beginTransaction()
        try {
            db.query(
                "pos_catalog_product_changes",
                null,
                "session_uuid = ?",
                arrayOf(summary.sessionUuid),
                null,
                null,
                null
            ).use { cursor ->
                // Reverts a field only while it still holds the value the import applied.
                fun restore(column: String, current: String?): String? {
                    // Compared with sameText, so a field that was edited after the import keeps
                    // its newer value instead of reverting.
                    if (sameText(current, cursor.stringOrNull(cursor.getColumnIndexOrThrow("applied_$column")))) {
                        return cursor.stringOrNull(cursor.getColumnIndexOrThrow("before_$column"))
                    }
                    return current
                }
                while (cursor.moveToNext()) {
                    // Products that no longer exist are skipped. Their change rows are left as
                    // they are.
                    val product = getProduct(cursor.getLong(cursor.getColumnIndexOrThrow("product_id"))) ?: continue
                    val restoredProduct = product.copy(
                        itemCode = restore("item_code", product.itemCode),
                        name = restore("name", product.name),
                        brand = restore("brand", product.brand),
                        manufacturer = restore("manufacturer", product.manufacturer),
                        category = restore("category", product.category),
                        unit = restore("unit", product.unit),
                        externalPosId = restore("external_pos_id", product.externalPosId),
                        updatedAt = System.currentTimeMillis()
                    )
                    // Only products whose update succeeded are passed on for store sync.
                    if (updateProduct(restoredProduct)) {
                        restored += restoredProduct
                    }
                }
            }
            // The import is flagged rather than deleted, so its rows and change log stay in the
            // database.
            val values = ContentValues().apply {
                put("active", 0)
                put("deleted_at", System.currentTimeMillis())
            }
            db.update("pos_catalog_imports", values, "session_uuid = ?", arrayOf(summary.sessionUuid))
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
        // Queued only after the transaction has ended, and only for products with a non-blank
        // name.
        restored.filter { !it.name.isNullOrBlank() }.forEach { enqueueStoreCatalogProduct(it) }
        return summary.copy(active = false)
    }

    /**
     * A negative index yields null, the same as an SQL NULL.
     */
    private fun Cursor.stringOrNull(index: Int): String? {
        if (index >= 0 && !isNull(index)) {
            return getString(index)
        }
        return null
    }

    /**
     * Trims both values and treats null as empty. For example, null, "" and "  " all match, and "
     * ABC" matches "ABC".
     */
    private fun sameText(a: String?, b: String?): Boolean {
        return (a?.trim() ?: "") == (b?.trim() ?: "")
    }

    /**
     * Sums the snapshot quantity over every product in the seed's group, converted to base units.
     * Conversion defaults to 1.0. For example, 2 boxes with conversion 12 plus 5 single units
     * gives 29.0.
     */
    fun posSystemQuantityBase(productId: Long?, barcode: String): Double? {
        if (productId != null) {
            readableDatabase.rawQuery(
                "SELECT SUM(pi.system_quantity * COALESCE(p.conversion_to_base, 1.0))\n" +
                    "FROM products seed\n" +
                    "INNER JOIN products p ON p.product_group_uuid = seed.product_group_uuid\n" +
                    "INNER JOIN pos_inventory_snapshot pi ON pi.barcode = p.barcode\n" +
                    "WHERE seed.id = ?",
                arrayOf(productId.toString())
            ).use { cursor ->
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    return cursor.getDouble(0)
                }
            }
        }
        // Used when there is no productId, or when the group query found no rows. SUM over no rows
        // is NULL, and so is a product whose group uuid is null.
        return findPosInventorySnapshot(barcode)?.systemQuantity
    }

    /**
     * Runs as one transaction, so either every table is emptied or none is. The POS import history
     * and store_pos_catalog_cache are kept here. resetStoreOperationalData clears those as well.
     */
    fun clearCatalogData() {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("products", null, null)
            db.delete("lookup_cache", null, null)
            db.delete("catalog_sync_queue", null, null)
            db.delete("store_catalog_sync_queue", null, null)
            db.delete("stocktake_counts", null, null)
            db.delete("stocktake_sessions", null, null)
            db.delete("pos_inventory_snapshot", null, null)
            // Only the duplicate_scans counter is reset. Other counters keep their values.
            db.execSQL("UPDATE counters SET value = 0 WHERE key='duplicate_scans'")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Clears everything clearCatalogData does, plus the POS import history and the store POS
     * cache, all in one transaction.
     */
    fun resetStoreOperationalData() {
        val db = writableDatabase
        db.beginTransaction()
        try {
            db.delete("stocktake_counts", null, null)
            db.delete("stocktake_sessions", null, null)
            db.delete("pos_catalog_product_changes", null, null)
            db.delete("pos_catalog_import_rows", null, null)
            db.delete("pos_catalog_imports", null, null)
            db.delete("pos_inventory_snapshot", null, null)
            db.delete("store_pos_catalog_cache", null, null)
            db.delete("store_catalog_sync_queue", null, null)
            db.delete("catalog_sync_queue", null, null)
            db.delete("products", null, null)
            db.delete("lookup_cache", null, null)
            db.execSQL("UPDATE counters SET value = 0 WHERE key='duplicate_scans'")
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    fun getCache(barcode: String, maxAgeMs: Long): LookupCacheEntry? {
        // Entries cached before this cutoff count as misses. For example, with maxAgeMs = 60000,
        // only entries from the last minute are returned.
        val oldest = System.currentTimeMillis() - maxAgeMs
        readableDatabase.query(
            "lookup_cache",
            null,
            "barcode = ? AND cached_at >= ?",
            arrayOf(barcode, oldest.toString()),
            null,
            null,
            null,
            "1"
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            return LookupCacheEntry(
                barcode = cursor.string("barcode")!!,
                name = cursor.string("name"),
                brand = cursor.string("brand"),
                manufacturer = cursor.string("manufacturer"),
                variant = cursor.string("variant"),
                category = cursor.string("category"),
                source = cursor.string("source")!!,
                sourceLicense = cursor.string("source_license"),
                confidence = cursor.string("confidence")!!,
                found = cursor.int("found") == 1,
                cachedAt = cursor.long("cached_at")
            )
        }
    }

    fun putCache(entry: LookupCacheEntry) {
        val values = ContentValues()
        values.put("barcode", entry.barcode)
        values.putNullable("name", entry.name)
        values.putNullable("brand", entry.brand)
        values.putNullable("manufacturer", entry.manufacturer)
        values.putNullable("variant", entry.variant)
        values.putNullable("category", entry.category)
        values.put("source", entry.source)
        values.putNullable("source_license", entry.sourceLicense)
        values.put("confidence", entry.confidence)
        values.put("found", if (entry.found) 1 else 0)
        values.put("cached_at", entry.cachedAt)
        // A row that conflicts with the new one is replaced outright, not merged.
        writableDatabase.insertWithOnConflict("lookup_cache", null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    fun listCache(): List<LookupCacheEntry> {
        val list = mutableListOf<LookupCacheEntry>()
        readableDatabase.query("lookup_cache", null, null, null, null, null, "cached_at DESC").use { cursor ->
            while (cursor.moveToNext()) {
                list += LookupCacheEntry(
                    barcode = cursor.string("barcode")!!,
                    name = cursor.string("name"),
                    brand = cursor.string("brand"),
                    manufacturer = cursor.string("manufacturer"),
                    variant = cursor.string("variant"),
                    category = cursor.string("category"),
                    source = cursor.string("source")!!,
                    sourceLicense = cursor.string("source_license"),
                    confidence = cursor.string("confidence")!!,
                    found = cursor.int("found") == 1,
                    cachedAt = cursor.long("cached_at")
                )
            }
        }
        return list
    }

    /**
     * Returns null and queues nothing when the product name is null or blank.
     */
    fun enqueueCatalogContribution(product: Product, mutationType: CatalogMutationType): CatalogSyncMutation? {
        val name = product.name?.trim()
        if (name.isNullOrEmpty()) return null
        val db = writableDatabase
        val now = System.currentTimeMillis()
        db.query(
            "catalog_sync_queue",
            arrayOf("id", "client_mutation_id", "attempt_count"),
            "product_id = ? AND state IN ('PENDING','FAILED')",
            arrayOf(product.id.toString()),
            null,
            null,
            "created_at DESC",
            "1"
        ).use { cursor ->
            // An open mutation that was never attempted is rewritten in place.
            if (cursor.moveToFirst() && cursor.getInt(cursor.getColumnIndexOrThrow("attempt_count")) == 0) {
                val id = cursor.getLong(cursor.getColumnIndexOrThrow("id"))
                // The mutation id is kept on rewrite, so the queued entry keeps the same client
                // identity. created_at is not touched.
                val clientMutationId = cursor.getString(cursor.getColumnIndexOrThrow("client_mutation_id"))!!
                val values = syncValues(product, mutationType, clientMutationId, now)
                values.put("state", "PENDING")
                values.put("attempt_count", 0)
                values.put("next_attempt_at", 0L)
                values.putNull("last_error")
                values.putNull("server_status")
                values.putNull("server_product_status")
                values.put("updated_at", now)
                values.putNull("synced_at")
                db.update("catalog_sync_queue", values, "id = ?", arrayOf(id.toString()))
                return getSyncMutation(id)
            }
        }
        // A new entry with a fresh id is created when no open entry exists, or when the newest one
        // has already been attempted. This leaves attempted entries unchanged.
        val clientMutationId = UUID.randomUUID().toString()
        val values = syncValues(product, mutationType, clientMutationId, now)
        values.put("state", "PENDING")
        values.put("attempt_count", 0)
        values.put("next_attempt_at", 0L)
        values.put("created_at", now)
        values.put("updated_at", now)
        val id = db.insertOrThrow("catalog_sync_queue", null, values)
        return getSyncMutation(id)
    }

}
