package id.tellalio.app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class CatalogDatabase(context: Context) : SQLiteOpenHelper(
    context,
    DATABASE_NAME,
    null,
    DATABASE_VERSION,
) {
    companion object

    private fun migrateLegacyItemCodes(db: SQLiteDatabase) {
        db.rawQuery(
            "SELECT id, item_code, barcode, name, brand, manufacturer, variant, category, " +
                "source, source_license, confidence, status, purchase_price, sale_price, " +
                "stock, stock_minimum, unit, notes, evidence_photo_path, created_at, updated_at " +
                "FROM products ORDER BY id",
            null,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                val id = cursor.getLong(cursor.getColumnIndexOrThrow("id"))
                val currentCode = if (cursor.isNull(cursor.getColumnIndexOrThrow("item_code"))) {
                    null
                } else {
                    cursor.getString(cursor.getColumnIndexOrThrow("item_code"))
                }
                // Only rows with no code or a legacy auto code are regenerated. Hand-entered codes
                // are kept.
                if (!currentCode.isNullOrBlank() && !ItemCodeGenerator.isLegacyAutoCode(currentCode)) continue
                val product = cursor.toProduct()
                // Rows with neither name nor brand are left unchanged.
                if (product.name.isNullOrBlank() && product.brand.isNullOrBlank()) continue
                val generated = ItemCodeGenerator.fromProduct(product, id)
                // A failing update is swallowed so the remaining rows are still migrated. That row
                // keeps its old code.
                runCatching {
                    db.update(
                        "products",
                        ContentValues().apply { put("item_code", generated) },
                        "id = ?",
                        arrayOf(id.toString()),
                    )
                }
            }
        }
    }

    private fun migrateObviousCompanyBrands(db: SQLiteDatabase, table: String) {
        // TRIM makes leading or trailing spaces irrelevant, and UPPER makes "pt " match as well.
        val legalSuffixPredicate = listOf(
            "UPPER(TRIM(brand)) LIKE 'PT %'",
            "UPPER(TRIM(brand)) LIKE 'PT.%'",
            "UPPER(TRIM(brand)) LIKE 'CV %'",
            "UPPER(TRIM(brand)) LIKE 'CV.%'",
            "UPPER(TRIM(brand)) LIKE 'UD %'",
            "UPPER(TRIM(brand)) LIKE 'UD.%'",
            "UPPER(TRIM(brand)) LIKE '% TBK'",
            "UPPER(TRIM(brand)) LIKE '% TBK.'",
            "UPPER(TRIM(brand)) LIKE '% LTD'",
            "UPPER(TRIM(brand)) LIKE '% LTD.'",
            "UPPER(TRIM(brand)) LIKE '% LIMITED'",
            "UPPER(TRIM(brand)) LIKE '% LLC'",
            "UPPER(TRIM(brand)) LIKE '% INC'",
            "UPPER(TRIM(brand)) LIKE '% INC.'",
            "UPPER(TRIM(brand)) LIKE '% CORPORATION'",
            "UPPER(TRIM(brand)) LIKE '% COMPANY'",
            "UPPER(TRIM(brand)) LIKE '% GMBH'",
            "UPPER(TRIM(brand)) LIKE '% PTE LTD'",
            "UPPER(TRIM(brand)) LIKE '% SDN BHD'",
        ).joinToString(prefix = "(", separator = " OR ", postfix = ")")

        // Moves a company-like brand into manufacturer, but only when manufacturer is empty, so an
        // existing manufacturer is never overwritten. Example: brand "PT Maju" becomes
        // manufacturer "PT Maju" with brand NULL.
        db.execSQL(
            "UPDATE $table " +
                "SET manufacturer = brand, brand = NULL " +
                "WHERE brand IS NOT NULL AND TRIM(brand) <> '' " +
                "AND (manufacturer IS NULL OR TRIM(manufacturer) = '') " +
                "AND $legalSuffixPredicate",
        )
    }

    fun findProduct(barcode: String): Product? =
        readableDatabase.query(
            "products", null, "barcode = ?", arrayOf(barcode), null, null, null, "1",
        ).use { if (it.moveToFirst()) it.toProduct() else null }

    fun findProductByItemCode(itemCode: String): Product? {
        val cleanCode = itemCode.trim()
        if (cleanCode.isEmpty()) return null
        // Lets codes match regardless of leading zeros. Input "00123" becomes "123", which matches
        // a stored "0123". An all-zero input becomes "0" rather than empty.
        val normalizedNumeric = cleanCode.trimStart('0').ifBlank { "0" }
        return readableDatabase.rawQuery(
            "SELECT * FROM products WHERE item_code = ? OR LTRIM(item_code, '0') = ? ORDER BY updated_at DESC LIMIT 1",
            arrayOf(cleanCode, normalizedNumeric),
        ).use { if (it.moveToFirst()) it.toProduct() else null }
    }

    fun insertProduct(product: Product): Long {
        val writable = writableDatabase
        val productId = writable.insertWithOnConflict(
            "products",
            null,
            product.toValues(includeId = false),
            SQLiteDatabase.CONFLICT_IGNORE,
        )
        // A conflict under CONFLICT_IGNORE yields -1. That value is passed back without generating
        // a code.
        if (productId <= 0L) return productId

        // The generated code depends on the new row id, so it can only be written after the
        // insert.
        if (product.itemCode.isNullOrBlank()) {
            val generatedCode = ItemCodeGenerator.fromProduct(product, productId)
            writable.update(
                "products",
                ContentValues().apply { put("item_code", generatedCode) },
                "id = ?",
                arrayOf(productId.toString()),
            )
        }
        return productId
    }

    /**
     * The caller's updatedAt is always replaced with the current time, which moves the product to
     * the top of listProducts.
     */
    fun updateProduct(product: Product): Boolean =
        writableDatabase.update(
            "products",
            product.copy(updatedAt = System.currentTimeMillis()).toValues(includeId = false),
            "id = ?",
            arrayOf(product.id.toString()),
        ) > 0

    fun deleteProduct(id: Long): Boolean = writableDatabase.delete(
        "products", "id = ?", arrayOf(id.toString()),
    ) > 0

    fun getProduct(id: Long): Product? =
        readableDatabase.query(
            "products", null, "id = ?", arrayOf(id.toString()), null, null, null, "1",
        ).use { if (it.moveToFirst()) it.toProduct() else null }

    fun listProducts(query: String = "", status: ProductStatus? = null): List<Product> {
        val selection = mutableListOf<String>()
        val args = mutableListOf<String>()
        if (query.isNotBlank()) {
            selection += "(item_code LIKE ? OR barcode LIKE ? OR name LIKE ? " +
                "OR brand LIKE ? OR manufacturer LIKE ?)"
            val needle = "%${query.trim()}%"
            // The same needle is bound once for each of the five LIKE placeholders.
            repeat(5) { args += needle }
        }
        status?.let {
            selection += "status = ?"
            // Status is matched by its enum name.
            args += it.name
        }

        return readableDatabase.query(
            "products",
            null,
            if (selection.isEmpty()) null else selection.joinToString(" AND "),
            if (args.isEmpty()) null else args.toTypedArray(),
            null,
            null,
            "updated_at DESC",
        ).use { cursor ->
            buildList(cursor.count) {
                while (cursor.moveToNext()) add(cursor.toProduct())
            }
        }
    }

    fun allProducts(): List<Product> = listProducts()

    fun stats(): CatalogStats {
        val db = readableDatabase
        return CatalogStats(
            total = scalarInt(db, "SELECT COUNT(*) FROM products"),
            recognized = scalarInt(db, "SELECT COUNT(*) FROM products WHERE status='RECOGNIZED'"),
            unknown = scalarInt(db, "SELECT COUNT(*) FROM products WHERE status='UNKNOWN'"),
            duplicatesPrevented = scalarLong(db, "SELECT value FROM counters WHERE key='duplicate_scans'"),
        )
    }

    /**
     * If no 'duplicate_scans' row exists, this updates nothing.
     */
    fun incrementDuplicateScan() {
        writableDatabase.execSQL(
            "UPDATE counters SET value = value + 1 WHERE key='duplicate_scans'",
        )
    }

    /**
     * Replaces the local snapshot in one SQLite transaction. A failed
     * import leaves the previous snapshot intact.
     */
    fun replacePosInventorySnapshot(rows: List<PosInventorySnapshotRow>): LocalPosInventoryStats {
        val writable = writableDatabase
        // One timestamp is shared by every row of this import, so MAX(imported_at) in
        // localPosInventoryStats reads as the import time.
        val importedAt = System.currentTimeMillis()
        // Deleting and re-inserting share one transaction. Any exception before
        // setTransactionSuccessful makes endTransaction roll back the delete too.
        writable.beginTransaction()
        try {
            writable.delete("pos_inventory_snapshot", null, null)
            rows.forEach { row ->
                val inserted = writable.insertWithOnConflict(
                    "pos_inventory_snapshot",
                    null,
                    ContentValues().apply {
                        // Barcodes are stored trimmed, matching findPosInventorySnapshot, which
                        // trims its lookup argument. Blank optional fields are stored as NULL.
                        put("barcode", row.barcode.trim())
                        put("system_quantity", row.systemQuantity)
                        putNullable("item_code", row.itemCode?.trim()?.takeIf(String::isNotBlank))
                        putNullable(
                            "external_pos_id",
                            row.externalPosId?.trim()?.takeIf(String::isNotBlank),
                        )
                        putNullable("unit", row.unit?.trim()?.takeIf(String::isNotBlank))
                        put("imported_at", importedAt)
                    },
                    SQLiteDatabase.CONFLICT_ABORT,
                )
                // With CONFLICT_ABORT, insertWithOnConflict reports a rejected row as -1 instead
                // of throwing. Throwing here is what turns one bad row into a full rollback.
                if (inserted == -1L) {
                    error("Snapshot POS gagal disimpan untuk barcode ${row.barcode}.")
                }
            }
            writable.setTransactionSuccessful()
        } finally {
            writable.endTransaction()
        }
        return localPosInventoryStats()
    }

    fun clearPosInventorySnapshot() {
        writableDatabase.delete("pos_inventory_snapshot", null, null)
    }

    fun findPosInventorySnapshot(barcode: String): PosInventorySnapshotRow? =
        readableDatabase.query(
            "pos_inventory_snapshot",
            null,
            "barcode = ?",
            arrayOf(barcode.trim()),
            null,
            null,
            null,
            "1",
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.toPosInventorySnapshotRow() else null
        }

    fun allPosInventorySnapshot(): List<PosInventorySnapshotRow> =
        readableDatabase.query(
            "pos_inventory_snapshot",
            null,
            null,
            null,
            null,
            null,
            "barcode ASC",
        ).use { cursor ->
            buildList(cursor.count.coerceAtLeast(0)) {
                while (cursor.moveToNext()) add(cursor.toPosInventorySnapshotRow())
            }
        }

    fun localPosInventoryStats(): LocalPosInventoryStats =
        readableDatabase.rawQuery(
            """
            SELECT COUNT(*) AS rows_count,
                   SUM(CASE WHEN EXISTS (
                       SELECT 1 FROM products p WHERE p.barcode = pos_inventory_snapshot.barcode
                   ) THEN 1 ELSE 0 END) AS matched_count,
                   MAX(imported_at) AS last_imported_at
            FROM pos_inventory_snapshot
            """.trimIndent(),
            null,
        ).use { cursor ->
            if (!cursor.moveToFirst()) {
                LocalPosInventoryStats(rows = 0, matchedProducts = 0, lastImportedAt = null)
            } else {
                LocalPosInventoryStats(
                    rows = cursor.getInt(0),
                    matchedProducts = if (cursor.isNull(1)) 0 else cursor.getInt(1),
                    lastImportedAt = if (cursor.isNull(2)) null else cursor.getLong(2),
                )
            }
        }

    /**
     * Merges POS snapshot data into existing products with a matching barcode
     * and returns how many products were updated.
     */
    fun applyPosSnapshotMappingsToExistingProducts(): Int {
        var changed = 0
        // This runs one snapshot lookup per product.
        allProducts().forEach { product ->
            val snapshot = findPosInventorySnapshot(product.barcode) ?: return@forEach
            val merged = PosInventoryMappingPolicy.merge(product, snapshot)
            // Unchanged products are neither written nor counted, so their updatedAt stays as it
            // was.
            if (merged == product) return@forEach

            // A failed or zero-row update skips the product. Re-reading returns the stored row,
            // falling back to merged if the row is gone.
            val saved = runCatching {
                if (updateProduct(merged)) getProduct(product.id) ?: merged else null
            }.getOrNull() ?: return@forEach
            // Every saved product is counted, but only named ones are enqueued.
            if (!saved.name.isNullOrBlank()) enqueueStoreCatalogProduct(saved)
            changed++
        }
        return changed
    }

}
