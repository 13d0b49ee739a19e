package id.tellalio.app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID

class CatalogDatabase(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    DatabaseName,
    null,
    SchemaVersion,
) {
    fun importPosCatalog(
        fileName: String,
        sourceLabel: String,
        rows: List<PosCatalogImportRow>,
    ): PosCatalogImportSummary {
        // An empty list throws IllegalArgumentException here, before any transaction is opened, so
        // no empty session row is ever written.
        require(rows.isNotEmpty()) { "File katalog POS tidak memiliki baris valid." }
        val database = writableDatabase
        val sessionUuid = UUID.randomUUID().toString()
        val importedAt = System.currentTimeMillis()
        var matched = 0
        var updated = 0
        var details = 0
        val changed = mutableListOf<Product>()
        // Every insert and update below shares this transaction. Any throw, including the check on
        // updateProduct, skips setTransactionSuccessful, so endTransaction rolls back the session,
        // its rows and all product changes together.
        database.beginTransaction()
        try {
            // The session row goes in first with zero counts and every row marked as waiting. The
            // real totals are written at the end, once matching is done.
            check(
                database.insertOrThrow(
                    "pos_catalog_imports",
                    null,
                    ContentValues().apply {
                        put("session_uuid", sessionUuid)
                        // The same 240 and 80 character limits are applied to the returned
                        // summary, so it matches the stored row.
                        put("file_name", fileName.take(240))
                        put("source_label", sourceLabel.take(80))
                        put("total_rows", rows.size)
                        put("matched_products", 0)
                        put("item_codes_updated", 0)
                        put("details_filled", 0)
                        put("waiting_for_scan", rows.size)
                        put("failed_rows", 0)
                        put("active", 1)
                        put("imported_at", importedAt)
                    },
                ) > 0L,
            )
            // Every row is stored, matched or not. Unmatched rows stay available through
            // latestLocalPosCatalogMapping while the session is active.
            rows.forEach { row ->
                database.insertOrThrow(
                    "pos_catalog_import_rows",
                    null,
                    ContentValues().apply {
                        put("session_uuid", sessionUuid)
                        put("barcode", row.barcode.trim())
                        put("item_code", row.itemCode.trim())
                        // Trimmed blank text is stored as null, so lookups never return an empty
                        // string.
                        putNullable("name", row.name?.trim()?.takeIf { it.isNotBlank() })
                        putNullable("brand", row.brand?.trim()?.takeIf { it.isNotBlank() })
                        putNullable("manufacturer", row.manufacturer?.trim()?.takeIf { it.isNotBlank() })
                        putNullable("category", row.category?.trim()?.takeIf { it.isNotBlank() })
                        putNullable("unit", row.unit?.trim()?.takeIf { it.isNotBlank() })
                        putNullable(
                            "external_pos_id",
                            row.externalPosId?.trim()?.takeIf { it.isNotBlank() },
                        )
                        put("imported_at", importedAt)
                    },
                )
                // A barcode with no local product is skipped here. It still counts toward
                // waiting_for_scan.
                val product = findProduct(row.barcode.trim()) ?: return@forEach
                matched += 1
                val mapping = PosCatalogMapping(
                    sessionUuid = sessionUuid,
                    barcode = row.barcode.trim(),
                    itemCode = row.itemCode.trim(),
                    name = row.name,
                    brand = row.brand,
                    manufacturer = row.manufacturer,
                    category = row.category,
                    unit = row.unit,
                    externalPosId = row.externalPosId,
                    importedAt = importedAt,
                )
                val merged = PosCatalogMappingPolicy.merge(product, mapping).copy(
                    updatedAt = importedAt,
                )
                // Only a change in the trimmed item code counts as updated. Whitespace-only
                // differences are ignored.
                if (product.itemCode?.trim() != merged.itemCode?.trim()) updated += 1
                // Count fields that were empty before and got filled by the merge.
                details += listOf(
                    product.name to merged.name,
                    product.brand to merged.brand,
                    product.manufacturer to merged.manufacturer,
                    product.category to merged.category,
                    product.unit to merged.unit,
                ).count { (before, after) ->
                    before.isNullOrBlank() && !after.isNullOrBlank()
                }
                // The values before and after the merge are recorded per product, keyed by
                // session, alongside the product update.
                database.insertOrThrow(
                    "pos_catalog_product_changes",
                    null,
                    ContentValues().apply {
                        put("session_uuid", sessionUuid)
                        put("product_id", product.id)
                        put("barcode", product.barcode)
                        putNullable("before_item_code", product.itemCode)
                        putNullable("before_name", product.name)
                        putNullable("before_brand", product.brand)
                        putNullable("before_manufacturer", product.manufacturer)
                        putNullable("before_category", product.category)
                        putNullable("before_unit", product.unit)
                        putNullable("before_external_pos_id", product.externalPosId)
                        putNullable("applied_item_code", merged.itemCode)
                        putNullable("applied_name", merged.name)
                        putNullable("applied_brand", merged.brand)
                        putNullable("applied_manufacturer", merged.manufacturer)
                        putNullable("applied_category", merged.category)
                        putNullable("applied_unit", merged.unit)
                        putNullable("applied_external_pos_id", merged.externalPosId)
                    },
                )
                check(updateProduct(merged)) {
                    "Produk ${row.barcode} gagal diperbarui."
                }
                changed += merged
            }
            // Unmatched rows are rows.size minus matched. For example, 10 rows with 7 matches
            // leave 3 waiting. A barcode repeated in the file is matched and counted once per row.
            database.update(
                "pos_catalog_imports",
                ContentValues().apply {
                    put("matched_products", matched)
                    put("item_codes_updated", updated)
                    put("details_filled", details)
                    put("waiting_for_scan", rows.size - matched)
                },
                "session_uuid = ?",
                arrayOf(sessionUuid),
            )
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
        // This runs only after the transaction has committed, so a rolled-back import queues
        // nothing. Products without a name are not queued.
        changed.asSequence()
            .filter { !it.name.isNullOrBlank() }
            .forEach { enqueueStoreCatalogProduct(it) }
        // The preview holds at most the first 8 input rows.
        return PosCatalogImportSummary(
            sessionUuid,
            fileName.take(240),
            sourceLabel.take(80),
            importedAt,
            rows.size,
            matched,
            updated,
            details,
            rows.size - matched,
            0,
            false,
            rows.take(8),
        )
    }

    /**
     * Either source may be null. PosCatalogMappingPolicy.newest decides between them.
     */
    fun latestPosCatalogMapping(barcode: String): PosCatalogMapping? {
        val local = latestLocalPosCatalogMapping(barcode)
        val store = storePosCatalogMapping(barcode)
        return PosCatalogMappingPolicy.newest(local, store)
    }

    private fun latestLocalPosCatalogMapping(barcode: String): PosCatalogMapping? {
        // Only sessions still marked active are considered. The newest imported_at wins. The
        // barcode is trimmed to match the trimmed values stored on import.
        readableDatabase.rawQuery(
            """
            SELECT r.session_uuid, r.barcode, r.item_code, r.name, r.brand, r.manufacturer,
                   r.category, r.unit, r.external_pos_id, r.imported_at
            FROM pos_catalog_import_rows r
            INNER JOIN pos_catalog_imports i ON i.session_uuid = r.session_uuid
            WHERE i.active = 1 AND r.barcode = ?
            ORDER BY r.imported_at DESC LIMIT 1
            """.trimIndent(),
            arrayOf(barcode.trim()),
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            return PosCatalogMapping(
                cursor.getString(0),
                cursor.getString(1),
                cursor.getString(2),
                cursor.stringOrNull(3),
                cursor.stringOrNull(4),
                cursor.stringOrNull(5),
                cursor.stringOrNull(6),
                cursor.stringOrNull(7),
                cursor.stringOrNull(8),
                cursor.getLong(9),
            )
        }
    }

    private fun storePosCatalogMapping(barcode: String): PosCatalogMapping? {
        // The projection is null, so columns are read by name rather than by position.
        readableDatabase.query(
            "store_pos_catalog_cache",
            null,
            "barcode = ?",
            arrayOf(barcode.trim()),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            return PosCatalogMapping(
                cursor.getString(cursor.getColumnIndexOrThrow("session_uuid")),
                cursor.getString(cursor.getColumnIndexOrThrow("barcode")),
                cursor.getString(cursor.getColumnIndexOrThrow("item_code")),
                cursor.stringOrNull(cursor.getColumnIndexOrThrow("name")),
                cursor.stringOrNull(cursor.getColumnIndexOrThrow("brand")),
                cursor.stringOrNull(cursor.getColumnIndexOrThrow("manufacturer")),
                cursor.stringOrNull(cursor.getColumnIndexOrThrow("category")),
                cursor.stringOrNull(cursor.getColumnIndexOrThrow("unit")),
                cursor.stringOrNull(cursor.getColumnIndexOrThrow("external_pos_id")),
                cursor.getLong(cursor.getColumnIndexOrThrow("imported_at")),
            )
        }
    }

    fun replaceStorePosCatalogCache(snapshot: StorePosCatalogSnapshot) {
        val database = writableDatabase
        database.beginTransaction()
        try {
            // The delete and the inserts commit together. A failing insert rolls back the delete
            // as well, leaving the previous cache in place.
            database.delete("store_pos_catalog_cache", null, null)
            snapshot.rows.forEach { row ->
                database.insertOrThrow(
                    "store_pos_catalog_cache",
                    null,
                    ContentValues().apply {
                        put("barcode", row.barcode.trim())
                        put("session_uuid", row.sessionUuid)
                        put("item_code", row.itemCode.trim())
                        putNullable("name", row.name?.trim()?.takeIf { it.isNotBlank() })
                        putNullable("brand", row.brand?.trim()?.takeIf { it.isNotBlank() })
                        putNullable("manufacturer", row.manufacturer?.trim()?.takeIf { it.isNotBlank() })
                        putNullable("category", row.category?.trim()?.takeIf { it.isNotBlank() })
                        putNullable("unit", row.unit?.trim()?.takeIf { it.isNotBlank() })
                        putNullable("external_pos_id", row.externalPosId?.trim()?.takeIf { it.isNotBlank() })
                        put("imported_at", row.importedAt)
                        // Every row carries the revision of the snapshot it came from.
                        put("revision", snapshot.meta.revision)
                    },
                )
            }
            database.setTransactionSuccessful()
        } finally {
            database.endTransaction()
        }
    }

    fun clearStorePosCatalogCache() {
        writableDatabase.delete("store_pos_catalog_cache", null, null)
    }

    /**
     * Barcodes from active local sessions and from the store cache are merged. The set removes
     * duplicates between the two sources.
     */
    fun activePosCatalogBarcodes(): Set<String> = buildSet {
        readableDatabase.rawQuery(
            """SELECT DISTINCT r.barcode FROM pos_catalog_import_rows r
               INNER JOIN pos_catalog_imports i ON i.session_uuid = r.session_uuid WHERE i.active = 1""",
            null,
        ).use { while (it.moveToNext()) add(it.getString(0)) }
        readableDatabase.query(
            "store_pos_catalog_cache",
            arrayOf("barcode"),
            null,
            null,
            null,
            null,
            null,
        ).use { while (it.moveToNext()) add(it.getString(0)) }
    }
}
