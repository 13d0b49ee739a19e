package id.tellalio.app.data

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteOpenHelper
import id.tellalio.app.lookup.PosInventoryImportRow
import java.util.UUID

class CatalogDatabase(context: Context, databaseName: String, version: Int) :
    SQLiteOpenHelper(context, databaseName, null, version) {


    fun enqueuePosImportContribution(item: PosInventoryImportRow): CatalogSyncMutation? {
        // A blank or missing name queues nothing and returns null, so callers must handle null as
        // "not queued".
        val name = item.name?.trim()?.takeIf { it.isNotEmpty() } ?: return null
        val brand = item.brand?.trim()?.takeIf { it.isNotEmpty() }
        // An identical import that is already queued is returned instead of queuing it again.
        readableDatabase.rawQuery(
            "SELECT id FROM catalog_sync_queue " +
                "WHERE barcode = ? AND mutation_type = ? AND name = ? AND COALESCE(brand, '') = ? " +
                "ORDER BY created_at DESC LIMIT 1",
            arrayOf(item.barcode.trim(), CatalogMutationType.POS_IMPORT.wireValue, name, brand.orEmpty()),
        ).use { cursor ->
            if (cursor.moveToFirst()) return getSyncMutation(cursor.getLong(0))
        }
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            // Each queued row gets its own random id. A duplicate import returns early above, so
            // it keeps its first id.
            put("client_mutation_id", UUID.randomUUID().toString())
            putNull("product_id")
            put("barcode", item.barcode.trim())
            put("mutation_type", CatalogMutationType.POS_IMPORT.wireValue)
            put("name", name)
            putNullable("brand", brand)
            putNullable("manufacturer", item.manufacturer?.trim()?.takeIf { it.isNotEmpty() })
            putNull("variant")
            putNullable("category", item.category?.trim()?.takeIf { it.isNotEmpty() })
            putNullable("unit", item.unit?.trim()?.takeIf { it.isNotEmpty() })
            putNull("package_label")
            putNull("unit_dimension")
            putNull("base_unit")
            putNull("conversion_to_base")
            putNull("net_content_value")
            putNull("net_content_unit")
            put("local_source", "pos_import")
            put("local_confidence", "pos_candidate")
            putNull("source_license")
            put("evidence_present", 0)
            put("state", CatalogSyncState.PENDING.name)
            put("attempt_count", 0)
            // A next_attempt_at of 0 makes the new row ready on the next readySyncMutations call.
            put("next_attempt_at", 0L)
            put("created_at", now)
            put("updated_at", now)
        }
        // insertOrThrow throws on a constraint failure. The stored row is read back so the result
        // reflects the database.
        return getSyncMutation(writableDatabase.insertOrThrow("catalog_sync_queue", null, values))
    }

    /**
     * Returns only PENDING or FAILED rows that are due, oldest first. SYNCED rows and permanent
     * failures never appear.
     */
    fun readySyncMutations(now: Long = System.currentTimeMillis(), limit: Int = 25): List<CatalogSyncMutation> {
        // Keeps each batch between 1 and 50 rows: 0 becomes 1 and 200 becomes 50.
        val safeLimit = limit.coerceIn(1, 50).toString()
        val output = mutableListOf<CatalogSyncMutation>()
        readableDatabase.query(
            "catalog_sync_queue",
            null,
            "state IN ('PENDING','FAILED') AND next_attempt_at <= ?",
            arrayOf(now.toString()),
            null,
            null,
            "created_at ASC",
            safeLimit,
        ).use { cursor ->
            while (cursor.moveToNext()) {
                output += cursor.toSyncMutation()
            }
        }
        return output
    }

    /**
     * Pushes the retry time forward and counts one attempt for each id without changing state, so
     * a crashed sync is retried after nextAttemptAt.
     */
    fun markSyncAttempt(ids: List<Long>, nextAttemptAt: Long) {
        // An empty list returns before a transaction is opened.
        if (ids.isEmpty()) return
        val db = writableDatabase
        db.beginTransaction()
        try {
            ids.forEach { id ->
                db.execSQL(
                    "UPDATE catalog_sync_queue SET attempt_count = attempt_count + 1, next_attempt_at = ?, updated_at = ? WHERE id = ?",
                    arrayOf(nextAttemptAt, System.currentTimeMillis(), id),
                )
            }
            // Without this call, endTransaction rolls back every update in the batch.
            db.setTransactionSuccessful()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * synced_at is set here because purgeSyncedMutations deletes only rows that have it.
     */
    fun markSyncSuccess(id: Long, serverStatus: String?, serverProductStatus: String?) {
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            put("state", "SYNCED")
            put("next_attempt_at", 0L)
            putNull("last_error")
            putNullable("server_status", serverStatus)
            putNullable("server_product_status", serverProductStatus)
            put("updated_at", now)
            put("synced_at", now)
        }
        writableDatabase.update("catalog_sync_queue", values, "id = ?", arrayOf(id.toString()))
    }

    fun markSyncFailure(id: Long, message: String, retryAt: Long, permanent: Boolean = false) {
        val values = ContentValues().apply {
            put("state", "FAILED")
            // A permanent failure is never picked up again by readySyncMutations.
            put("next_attempt_at", if (permanent) Long.MAX_VALUE else retryAt)
            // Long server messages are cut to 500 characters to keep the row small.
            put("last_error", message.take(500))
            put("updated_at", System.currentTimeMillis())
        }
        writableDatabase.update("catalog_sync_queue", values, "id = ?", arrayOf(id.toString()))
    }

    fun syncStats(): CatalogSyncStats {
        val db = readableDatabase
        return CatalogSyncStats(
            scalarInt(db, "SELECT COUNT(*) FROM catalog_sync_queue WHERE state='PENDING'"),
            scalarInt(db, "SELECT COUNT(*) FROM catalog_sync_queue WHERE state='FAILED'"),
            scalarInt(db, "SELECT COUNT(*) FROM catalog_sync_queue WHERE state='SYNCED'"),
        )
    }

    fun recentSyncMutations(limit: Int = 20): List<CatalogSyncMutation> {
        // Recent history is capped between 1 and 100 rows.
        val safeLimit = limit.coerceIn(1, 100).toString()
        return readableDatabase.query(
            "catalog_sync_queue", null, null, null, null, null, 
            "created_at DESC", safeLimit
        ).use { cursor ->
            buildList {
                while (cursor.moveToNext()) add(cursor.toSyncMutation())
            }
        }
    }
    
    /**
     * Resets every FAILED row, including permanent ones parked at Long.MAX_VALUE, to PENDING and
     * ready at once. attempt_count is kept.
     */
    fun retryFailedSyncNow() {
        val values = ContentValues().apply {
            put("state", CatalogSyncState.PENDING.name)
            put("next_attempt_at", 0L)
            putNull("last_error")
            put("updated_at", System.currentTimeMillis())
        }
        writableDatabase.update("catalog_sync_queue", values, "state = 'FAILED'", null)
    }

    /**
     * The default keeps synced rows for 30 days, which is 2,592,000,000 ms. Pending and failed
     * rows are never deleted.
     */
    fun purgeSyncedMutations(olderThanMs: Long = 30L * 24 * 60 * 60 * 1000) {
        val cutoff = System.currentTimeMillis() - olderThanMs
        writableDatabase.delete(
            "catalog_sync_queue",
            "state = 'SYNCED' AND synced_at IS NOT NULL AND synced_at < ?",
            arrayOf(cutoff.toString()),
        )
    }


    /**
     * Returns null when no row has this id.
     */
    private fun getSyncMutation(id: Long): CatalogSyncMutation? = readableDatabase.query(
        "catalog_sync_queue", null, "id = ?", arrayOf(id.toString()), null, null, null, "1",
    ).use { cursor -> if (cursor.moveToFirst()) cursor.toSyncMutation() else null }

    /**
     * Builds the shared row fields from a Product. It throws if name is null, and leaves state,
     * attempt counters and created_at to the caller.
     */
    private fun syncValues(product: Product, mutationType: CatalogMutationType, clientId: String, now: Long) =
        ContentValues().apply {
            put("client_mutation_id", clientId)
            // A non-positive id means the product has no local row yet, so product_id is stored as
            // null.
            if (product.id > 0) put("product_id", product.id) else putNull("product_id")
            put("barcode", product.barcode.trim())
            put("mutation_type", mutationType.wireValue)
            put("name", product.name!!.trim())
            putNullable("brand", product.brand?.trim()?.takeIf { it.isNotEmpty() })
            putNullable("manufacturer", product.manufacturer?.trim()?.takeIf { it.isNotEmpty() })
            putNullable("variant", product.variant?.trim()?.takeIf { it.isNotEmpty() })
            putNullable("category", product.category?.trim()?.takeIf { it.isNotEmpty() })
            putNullable("unit", product.unit?.trim()?.takeIf { it.isNotEmpty() })
            putNullable("package_label", product.packageLabel?.trim()?.takeIf { it.isNotEmpty() })
            putNullable("unit_dimension", product.unitDimension?.wireValue)
            putNullable("base_unit", product.baseUnit?.trim()?.takeIf { it.isNotEmpty() })
            // Zero or negative conversions and net contents are stored as null rather than as a
            // meaningless factor.
            if (product.conversionToBase > 0.0) put("conversion_to_base", product.conversionToBase) else putNull("conversion_to_base")
            product.netContentValue?.takeIf { it > 0.0 }?.let { put("net_content_value", it) } ?: putNull("net_content_value")
            putNullable("net_content_unit", product.netContentUnit?.trim()?.takeIf { it.isNotEmpty() })
            putNullable("local_source", product.source.trim().takeIf { it.isNotEmpty() })
            putNullable("local_confidence", product.confidence.trim().takeIf { it.isNotEmpty() })
            putNullable("source_license", product.sourceLicense?.trim()?.takeIf { it.isNotEmpty() })
            put("evidence_present", if (product.evidencePhotoPath.isNullOrBlank()) 0 else 1)
            put("updated_at", now)
        }

    /**
     * Unknown mutation_type values map to MANUAL_IDENTIFICATION and unparseable states map to
     * PENDING, so a bad row still loads. A null in client_mutation_id, barcode, name or state
     * throws instead.
     */
    private fun Cursor.toSyncMutation(): CatalogSyncMutation = CatalogSyncMutation(
        id = long("id"),
        clientMutationId = string("client_mutation_id")!!,
        productId = if (isNull(index("product_id"))) null else long("product_id"),
        barcode = string("barcode")!!,
        mutationType = CatalogMutationType.entries.firstOrNull { it.wireValue == string("mutation_type") }
            ?: CatalogMutationType.MANUAL_IDENTIFICATION,
        name = string("name")!!,
        brand = string("brand"),
        manufacturer = string("manufacturer"),
        variant = string("variant"),
        category = string("category"),
        unit = string("unit"),
        packageLabel = string("package_label"),
        unitDimension = UnitDimension.fromWire(string("unit_dimension")),
        baseUnit = string("base_unit"),
        conversionToBase = nullableDouble("conversion_to_base"),
        netContentValue = nullableDouble("net_content_value"),
        netContentUnit = string("net_content_unit"),
        localSource = string("local_source"),
        localConfidence = string("local_confidence"),
        sourceLicense = string("source_license"),
        evidencePresent = int("evidence_present") == 1,
        state = runCatching { CatalogSyncState.valueOf(string("state")!!) }.getOrDefault(CatalogSyncState.PENDING),
        attemptCount = int("attempt_count"),
        nextAttemptAt = long("next_attempt_at"),
        lastError = string("last_error"),
        serverStatus = string("server_status"),
        serverProductStatus = string("server_product_status"),
        createdAt = long("created_at"),
        updatedAt = long("updated_at"),
        syncedAt = if (isNull(index("synced_at"))) null else long("synced_at"),
    )



}
