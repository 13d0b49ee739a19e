package id.tellalio.app.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import kotlin.io.use

/**
 * The helper keeps only the application context, so it does not hold on to a shorter-lived Context
 * such as an Activity.
 */
class CatalogDatabase(context: Context) : SQLiteOpenHelper(
    context.applicationContext,
    DATABASE_NAME,
    null,
    DATABASE_VERSION,
) {
    // Latest positive count of the session that has not been undone yet.
    fun lastUndoableStocktakeCount(sessionUuid: String): StocktakeCountMutation? =
        readableDatabase.rawQuery(
            """
            SELECT c.*
            FROM stocktake_counts c
            WHERE c.session_uuid = ?
              AND c.quantity > 0
              AND NOT EXISTS (
                  SELECT 1 FROM stocktake_counts u
                  WHERE u.session_uuid = c.session_uuid
                    AND u.note = ('UNDO:' || c.client_mutation_id)
              )
            ORDER BY c.created_at DESC, c.id DESC
            LIMIT 1
            """.trimIndent(),
            arrayOf(sessionUuid),
        ).use { cursor ->
            if (cursor.moveToFirst()) cursor.toStocktakeCountMutation() else null
        }

    /**
     * FAILED rows count as pending too, since neither has reached the server.
     */
    fun pendingStocktakeCount(sessionUuid: String): Int =
        scalarInt(
            readableDatabase,
            "SELECT COUNT(*) FROM stocktake_counts WHERE session_uuid = ? AND state IN ('PENDING','FAILED')",
            arrayOf(sessionUuid),
        )

    // Group by the product's group UUID when it has one, so different barcodes of the same
    // item collapse into one line; otherwise group per barcode.
    fun localStocktakeSummary(sessionUuid: String): List<StocktakeLocalLine> =
        readableDatabase.rawQuery(
            """
            SELECT MIN(c.barcode) AS sample_barcode,
                   MIN(c.product_id) AS sample_product_id,
                   MAX(p.item_code) AS item_code,
                   MAX(p.name) AS name,
                   MAX(p.brand) AS brand,
                   MAX(p.base_unit) AS base_unit,
                   SUM(c.quantity * c.conversion_to_base) AS quantity_base,
                   COUNT(*) AS scan_entries
            FROM stocktake_counts c
            LEFT JOIN products p ON p.id = c.product_id
            WHERE c.session_uuid = ?
            GROUP BY CASE
                WHEN p.product_group_uuid IS NOT NULL AND TRIM(p.product_group_uuid) <> '' THEN p.product_group_uuid
                ELSE 'barcode:' || c.barcode
            END
            HAVING ABS(SUM(c.quantity * c.conversion_to_base)) > 0.000001
            ORDER BY COALESCE(MAX(p.name), MIN(c.barcode)), MIN(c.barcode)
            """.trimIndent(),
            arrayOf(sessionUuid),
        ).use { cursor ->
            val list = ArrayList<StocktakeLocalLine>()
            // quantity_base is already in base units, e.g. 2 boxes at conversion 12 plus 3 pieces
            // at 1 give 27. Groups that net to within 0.000001 of zero, such as +5 and −5, never
            // reach this loop.
            while (cursor.moveToNext()) {
                list.add(
                    StocktakeLocalLine(
                        barcode = cursor.getString(0),
                        productId = if (cursor.isNull(1)) null else cursor.getLong(1),
                        itemCode = if (cursor.isNull(2)) null else cursor.getString(2),
                        name = if (cursor.isNull(3)) null else cursor.getString(3),
                        brand = if (cursor.isNull(4)) null else cursor.getString(4),
                        baseUnit = if (cursor.isNull(5)) null else cursor.getString(5),
                        quantityBase = cursor.getDouble(6),
                        scanEntries = cursor.getInt(7),
                    ),
                )
            }
            list
        }.map { line ->
            // Difference to the POS system quantity, null when none is known.
            val systemQty = posSystemQuantityBase(line.productId, line.barcode)
            // A positive diff means more was counted than the POS system holds, e.g. counted 27
            // against 25 gives 2.
            val diff = systemQty?.let { line.quantityBase - it }
            line.copy(posSystemQuantityBase = systemQty, quantityBaseDiff = diff)
        }

    // ---------- Cloud sync ----------

    fun cloudSyncStats(): CloudSyncStats = CloudSyncStats(
        catalog = syncStats(),
        store = storeSyncStats(),
        stocktake = stocktakeSyncStats(),
    )

    // The most recent non-blank sync error across all queues, or null when there is none.
    fun latestCloudSyncError(): String? = readableDatabase.rawQuery(
        """
        SELECT last_error FROM (
            SELECT last_error, updated_at FROM catalog_sync_queue WHERE last_error IS NOT NULL AND TRIM(last_error) <> ''
            UNION ALL
            SELECT last_error, updated_at FROM store_catalog_sync_queue WHERE last_error IS NOT NULL AND TRIM(last_error) <> ''
            UNION ALL
            SELECT last_error, updated_at FROM stocktake_counts WHERE last_error IS NOT NULL AND TRIM(last_error) <> ''
        ) ORDER BY updated_at DESC LIMIT 1
        """.trimIndent(),
        null,
    ).use { cursor ->
        if (cursor.moveToFirst()) cursor.getString(0)?.trim()?.takeIf { it.isNotEmpty() } else null
    }

    private fun storeSyncValues(product: Product, clientId: String, createdAt: Long, now: Long): ContentValues =
        ContentValues().apply {
            put("client_mutation_id", clientId)
            put("product_id", product.id)
            put("operation", "upsert")
            put("barcode", product.barcode.trim())
            // Stored without trimming or a blank check, unlike the other text fields; the reader
            // requires this column to be non-null.
            put("product_group_uuid", product.productGroupUuid)
            putNullable("related_barcode", product.relatedBarcode?.trim()?.takeIf { it.isNotBlank() })
            putNullable("item_code", product.itemCode?.trim()?.takeIf { it.isNotBlank() })
            // The product must have a name; a null name throws here rather than queueing an upsert
            // without one.
            put("name", product.name!!.trim())
            putNullable("brand", product.brand?.trim()?.takeIf { it.isNotBlank() })
            putNullable("manufacturer", product.manufacturer?.trim()?.takeIf { it.isNotBlank() })
            putNullable("category", product.category?.trim()?.takeIf { it.isNotBlank() })
            putNullable("notes", product.notes?.trim()?.takeIf { it.isNotBlank() })
            // source is never null on Product, but a blank source is stored as NULL.
            putNullable("source", product.source.trim().takeIf { it.isNotBlank() })
            putNullable("global_catalog_id", product.globalCatalogId)
            putNullable("package_label", product.packageLabel?.trim()?.takeIf { it.isNotBlank() })
            // Unit codes pass through UnitCatalog.normalizeUnit before storage, as do the base and
            // net-content units below.
            putNullable("unit_code", UnitCatalog.normalizeUnit(product.unit))
            putNullable("unit_dimension", product.unitDimension?.wireValue)
            putNullable("base_unit", UnitCatalog.normalizeUnit(product.baseUnit))
            put("conversion_to_base", product.conversionToBase)
            putNullable("net_content_value", product.netContentValue)
            putNullable("net_content_unit", UnitCatalog.normalizeUnit(product.netContentUnit))
            putNullable("external_pos_id", product.externalPosId?.trim()?.takeIf { it.isNotBlank() })
            put("created_at", createdAt)
            put("updated_at", now)
        }

    /**
     * Lookup by primary key, so at most one row is read.
     */
    private fun getStoreSyncMutation(id: Long): StoreCatalogSyncMutation? =
        readableDatabase.query("store_catalog_sync_queue", null, "id = ?", arrayOf(id.toString()), null, null, null, "1").use { cursor ->
            if (cursor.moveToFirst()) cursor.toStoreSyncMutation() else null
        }

    private fun Cursor.toStoreSyncMutation(): StoreCatalogSyncMutation {
        val id = long_("id")
        // client_mutation_id, barcode, product_group_uuid and name must be non-null in the row; a
        // NULL in any of them throws here.
        val clientMutationId = string("client_mutation_id")!!
        val productId = nullableLongOptional("product_id")
        val operation = string("operation") ?: "upsert"
        val barcode = string("barcode")!!
        val productGroupUuid = string("product_group_uuid")!!
        val relatedBarcode = string("related_barcode")
        val itemCode = string("item_code")
        val name = string("name")!!
        val brand = string("brand")
        val manufacturer = string("manufacturer")
        val category = string("category")
        val notes = string("notes")
        val source = string("source")
        val globalCatalogId = nullableLongOptional("global_catalog_id")
        val packageLabel = string("package_label")
        val unitCode = string("unit_code")
        val unitDimension = UnitDimension.fromWire(string("unit_dimension"))
        val baseUnit = string("base_unit")
        // A missing conversion reads as 1.0, so the unit is treated as the base unit.
        val conversionToBase = nullableDouble("conversion_to_base") ?: 1.0
        val netContentValue = nullableDouble("net_content_value")
        val netContentUnit = string("net_content_unit")
        val externalPosId = string("external_pos_id")
        // A NULL or unrecognised state falls back to PENDING instead of throwing, since
        // runCatching absorbs both the NullPointerException from !! and the
        // IllegalArgumentException from valueOf.
        val state = runCatching { CatalogSyncState.valueOf(string("state")!!) }.getOrDefault(CatalogSyncState.PENDING)
        val attemptCount = int_("attempt_count")
        val nextAttemptAt = long_("next_attempt_at")
        val lastError = string("last_error")
        val serverStatus = string("server_status")
        val serverProductId = nullableLongOptional("server_product_id")
        val createdAt = long_("created_at")
        val updatedAt = long_("updated_at")
        val syncedAt = nullableLongOptional("synced_at")
        return StoreCatalogSyncMutation(id, clientMutationId, productId, operation, barcode, productGroupUuid, relatedBarcode, itemCode, name, brand, manufacturer, category, notes, source, globalCatalogId, packageLabel, unitCode, unitDimension, baseUnit, conversionToBase, netContentValue, netContentUnit, externalPosId, state, attemptCount, nextAttemptAt, lastError, serverStatus, serverProductId, createdAt, updatedAt, syncedAt)
    }

    private fun getStocktakeCountMutation(id: Long): StocktakeCountMutation? =
        readableDatabase.query("stocktake_counts", null, "id = ?", arrayOf(id.toString()), null, null, null, "1").use { cursor ->
            if (cursor.moveToFirst()) cursor.toStocktakeCountMutation() else null
        }

    private fun Cursor.toStocktakeCountMutation(): StocktakeCountMutation {
        val id = long_("id")
        val sessionUuid = string("session_uuid")!!
        val clientMutationId = string("client_mutation_id")!!
        val barcode = string("barcode")!!
        val productId = nullableLongOptional("product_id")
        // A NULL quantity reads as 0.0.
        val quantity = nullableDouble("quantity") ?: 0.0
        val unitCode = string("unit_code")
        // A missing conversion reads as 1.0, as in the store queue.
        val conversionToBase = nullableDouble("conversion_to_base") ?: 1.0
        val note = string("note")
        val countedAt = long_("counted_at")
        // Same fallback as for store mutations: a NULL or unknown state reads as PENDING.
        val state = runCatching { CatalogSyncState.valueOf(string("state")!!) }.getOrDefault(CatalogSyncState.PENDING)
        val attemptCount = int_("attempt_count")
        val nextAttemptAt = long_("next_attempt_at")
        val lastError = string("last_error")
        val serverStatus = string("server_status")
        val createdAt = long_("created_at")
        val updatedAt = long_("updated_at")
        val syncedAt = nullableLongOptional("synced_at")
        return StocktakeCountMutation(id, sessionUuid, clientMutationId, barcode, productId, quantity, unitCode, conversionToBase, note, countedAt, state, attemptCount, nextAttemptAt, lastError, serverStatus, createdAt, updatedAt, syncedAt)
    }

    private fun markQueueAttempt(table: String, ids: List<Long>, nextAttemptAt: Long) {
        // An empty list returns before opening a writable database.
        if (ids.isEmpty()) return
        val db = writableDatabase
        // All ids are bumped in one transaction, so either every row gets its attempt counted or
        // none does.
        db.beginTransaction()
        try {
            ids.forEach { id ->
                db.execSQL(
                    "UPDATE $table SET attempt_count = attempt_count + 1, next_attempt_at = ?, updated_at = ? WHERE id = ?",
                    arrayOf(nextAttemptAt, System.currentTimeMillis(), id),
                )
            }
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    private fun markQueueFailure(table: String, id: Long, message: String, retryAt: Long, permanent: Boolean) {
        val values = ContentValues().apply {
            put("state", "FAILED")
            // A permanent failure stores Long.MAX_VALUE as the next attempt time, which no clock
            // value reaches; otherwise the row becomes due again at retryAt.
            put("next_attempt_at", if (permanent) Long.MAX_VALUE else retryAt)
            // Only the first 500 characters of the message are kept in last_error.
            put("last_error", message.take(500))
            put("updated_at", System.currentTimeMillis())
        }
        writableDatabase.update(table, values, "id = ?", arrayOf(id.toString()))
    }

    private fun queueStats(table: String): CatalogSyncStats {
        val db = readableDatabase
        // Each count is a separate query, so the three numbers are not read from one snapshot.
        return CatalogSyncStats(
            pending = scalarInt(db, "SELECT COUNT(*) FROM $table WHERE state='PENDING'"),
            failed = scalarInt(db, "SELECT COUNT(*) FROM $table WHERE state='FAILED'"),
            synced = scalarInt(db, "SELECT COUNT(*) FROM $table WHERE state='SYNCED'"),
        )
    }

}
