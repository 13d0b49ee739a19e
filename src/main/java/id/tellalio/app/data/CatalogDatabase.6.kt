package id.tellalio.app.data

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import java.util.UUID

/**
 * Raising the version number makes SQLiteOpenHelper call onUpgrade on existing installs.
 */
class CatalogDatabase(context: Context) : SQLiteOpenHelper(
    context,
    "offline_catalog.db",
    null,
    4
) {

    fun enqueueStoreCatalogProduct(product: Product): StoreCatalogSyncMutation? {
        // Rejects products without a positive id or a non-blank name by returning null. Everything
        // else runs in one transaction, so the lookup and the insert or update cannot interleave
        // with another enqueue on this connection.
        if (product.id <= 0L || product.name.isNullOrBlank()) return null
        val now = System.currentTimeMillis()
        return writableDatabase.run {
            beginTransaction()
            try {
                // Reuse an unsent mutation for this product instead of queueing a second one.
                val pending = rawQuery(
                    "SELECT id, client_mutation_id, created_at FROM store_catalog_sync_queue " +
                        "WHERE product_id = ? AND state IN ('PENDING','FAILED') ORDER BY created_at DESC LIMIT 1",
                    arrayOf(product.id.toString())
                ).use { if (it.moveToFirst()) Triple(it.getLong(0), it.getString(1), it.getLong(2)) else null }
                if (pending != null) {
                    val values = storeSyncValues(product, pending.second, pending.third, now)
                    values.put("state", "PENDING")
                    values.put("next_attempt_at", 0L)
                    values.putNull("last_error")
                    update("store_catalog_sync_queue", values, "id = ?", arrayOf(pending.first.toString()))
                    setTransactionSuccessful()
                    // The reused row keeps its client_mutation_id, created_at and attempt_count,
                    // so its place in the created_at-ordered queue does not move. return@run
                    // leaves only the lambda, so the finally block still ends the transaction.
                    return@run getStoreSyncMutation(pending.first)
                }
                val clientId = UUID.randomUUID().toString()
                val values = storeSyncValues(product, clientId, now, now)
                values.put("state", "PENDING")
                values.put("attempt_count", 0)
                values.put("next_attempt_at", 0L)
                val id = insertOrThrow("store_catalog_sync_queue", null, values)
                setTransactionSuccessful()
                getStoreSyncMutation(id)
            } finally { endTransaction() }
        }
    }

    /**
     * Deletions are never merged: each call inserts a new row, outside any transaction. product_id
     * is nulled, so these rows never match the reuse lookup in enqueueStoreCatalogProduct. The
     * product id is not checked here.
     */
    fun enqueueStoreCatalogDeletion(product: Product): StoreCatalogSyncMutation? {
        if (product.name.isNullOrBlank()) return null
        val now = System.currentTimeMillis()
        val clientId = UUID.randomUUID().toString()
        val values = storeSyncValues(product, clientId, now, now)
        values.putNull("product_id")
        values.put("operation", "delete")
        values.put("state", "PENDING")
        values.put("attempt_count", 0)
        values.put("next_attempt_at", 0L)
        val id = writableDatabase.insertOrThrow("store_catalog_sync_queue", null, values)
        return getStoreSyncMutation(id)
    }


    /**
     * Returns the oldest rows first. A next_attempt_at of 0 makes a row ready at once. The limit
     * is clamped to 1..50, so 0 reads one row and 200 reads 50.
     */
    fun readyStoreCatalogMutations(
        now: Long = System.currentTimeMillis(),
        limit: Int = 25
    ): List<StoreCatalogSyncMutation> = readableDatabase.query(
        "store_catalog_sync_queue",
        null,
        "state IN ('PENDING','FAILED') AND next_attempt_at <= ?",
        arrayOf(now.toString()),
        null,
        null,
        "created_at ASC",
        limit.coerceIn(1, 50).toString()
    ).use { cursor ->
        buildList { while (cursor.moveToNext()) add(cursor.toStoreSyncMutation()) }
    }

    fun markStoreSyncAttempt(ids: List<Long>, nextAttemptAt: Long) =
        markQueueAttempt("store_catalog_sync_queue", ids, nextAttemptAt)

    /**
     * attempt_count is left unchanged, so it still records how many tries the sync took.
     */
    fun markStoreSyncSuccess(id: Long, serverStatus: String?, serverProductId: Long?) {
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            put("state", "SYNCED")
            put("next_attempt_at", 0L)
            putNull("last_error")
            putNullable("server_status", serverStatus)
            putNullable("server_product_id", serverProductId)
            put("updated_at", now)
            put("synced_at", now)
        }
        writableDatabase.update("store_catalog_sync_queue", values, "id = ?", arrayOf(id.toString()))
    }

    fun markStoreSyncFailure(id: Long, message: String, retryAt: Long, permanent: Boolean = false) =
        markQueueFailure("store_catalog_sync_queue", id, message, retryAt, permanent)

    fun storeSyncStats(): CatalogSyncStats = queueStats("store_catalog_sync_queue")

    fun retryFailedStoreSyncNow() = retryQueueNow("store_catalog_sync_queue")

    /**
     * The default is 30 days, which is 2,592,000,000 ms. Only SYNCED rows are deleted, so PENDING
     * and FAILED rows stay however old they are.
     */
    fun purgeSyncedStoreMutations(olderThanMs: Long = 30L * 24 * 60 * 60 * 1000) {
        val cutoff = System.currentTimeMillis() - olderThanMs
        writableDatabase.delete(
            "store_catalog_sync_queue",
            "state = 'SYNCED' AND synced_at IS NOT NULL AND synced_at < ?",
            arrayOf(cutoff.toString())
        )
    }

    /**
     * A blank or whitespace-only name falls back to "Stok Opname".
     */
    fun createStocktakeSession(name: String): StocktakeSession {
        val now = System.currentTimeMillis()
        val session = StocktakeSession(UUID.randomUUID().toString(), name.trim().ifBlank { "Stok Opname" }, openedAt = now)
        upsertStocktakeSession(session, serverSeenAt = null)
        return session
    }

    /**
     * Called with the default, this stamps server_seen_at with the current time.
     * createStocktakeSession passes null instead.
     */
    fun upsertStocktakeSession(session: StocktakeSession, serverSeenAt: Long? = System.currentTimeMillis()) {
        val now = System.currentTimeMillis()
        val values = ContentValues().apply {
            put("session_uuid", session.sessionUuid)
            put("name", session.name)
            put("status", session.status)
            put("opened_at", session.openedAt)
            putNullable("closed_at", session.closedAt)
            putNullable("server_seen_at", serverSeenAt)
            put("created_at", session.openedAt)
            put("updated_at", now)
        }
        // Insert if new, then refresh the mutable columns of the existing row.
        writableDatabase.insertWithOnConflict("stocktake_sessions", null, values, SQLiteDatabase.CONFLICT_IGNORE)
        // opened_at and created_at are left out, so they keep the value from the first insert. A
        // null serverSeenAt is written too, clearing any earlier server_seen_at.
        val update = ContentValues().apply {
            put("name", session.name)
            put("status", session.status)
            putNullable("closed_at", session.closedAt)
            putNullable("server_seen_at", serverSeenAt)
            put("updated_at", now)
        }
        writableDatabase.update("stocktake_sessions", update, "session_uuid = ?", arrayOf(session.sessionUuid))
    }

    fun listStocktakeSessions(status: String? = null): List<StocktakeSession> {
        // Both null and "all" list every session.
        val filter = if (status == null || status == "all") null else "status = ?"
        val args = if (status == null || status == "all") null else arrayOf(status)
        return readableDatabase.query("stocktake_sessions", null, filter, args, null, null, "opened_at DESC")
            .use { cursor ->
                buildList {
                    while (cursor.moveToNext()) {
                        val id = cursor.string("session_uuid")!!
                        // This runs one COUNT query per session row. The id is inlined with single
                        // quotes doubled so it stays inside the SQL string literal.
                        val count = scalarInt(
                            readableDatabase,
                            "SELECT COUNT(*) FROM stocktake_counts WHERE session_uuid = '${id.replace("'", "''")}'"
                        )
                        add(
                            StocktakeSession(
                                sessionUuid = id,
                                name = cursor.string("name")!!,
                                status = cursor.string("status")!!,
                                openedAt = cursor.long_("opened_at"),
                                closedAt = if (cursor.isNull(cursor.index("closed_at"))) null else cursor.long_("closed_at"),
                                count
                            )
                        )
                    }
                }
            }
    }

    /**
     * Returns null when no session has this uuid.
     */
    fun getStocktakeSession(sessionUuid: String): StocktakeSession? =
        readableDatabase.query(
            "stocktake_sessions", null, "session_uuid = ?", arrayOf(sessionUuid),
            null, null, null, "1"
        ).use { cursor ->
            if (!cursor.moveToFirst()) return null
            val count = scalarInt(
                readableDatabase,
                "SELECT COUNT(*) FROM stocktake_counts WHERE session_uuid = ?",
                arrayOf(sessionUuid)
            )
            cursor.run {
                StocktakeSession(
                    string("session_uuid")!!,
                    string("name")!!,
                    string("status")!!,
                    long_("opened_at"),
                    if (isNull(index("closed_at"))) null else long_("closed_at"),
                    count
                )
            }
        }

    /**
     * There is no status check, so closing an already closed session overwrites closed_at with the
     * current time.
     */
    fun closeStocktakeSession(sessionUuid: String) {
        val now = System.currentTimeMillis()
        writableDatabase.update(
            "stocktake_sessions",
            ContentValues().apply {
                put("status", "closed")
                put("closed_at", now)
                put("updated_at", now)
            },
            "session_uuid = ?",
            arrayOf(sessionUuid)
        )
    }

    fun addStocktakeCount(
        sessionUuid: String,
        product: Product?,
        barcode: String,
        quantity: Double,
        unitCode: String?,
        conversionToBase: Double,
        note: String? = null
    ): StocktakeCountMutation {
        // Negative quantities are allowed, and only zero, NaN and the infinities are rejected. The
        // message mentions only the zero case.
        require(quantity != 0.0 && quantity.isFinite()) { "quantity must be non-zero" }
        require(UnitCatalog.isValidConversion(conversionToBase)) { "conversion must be positive" }
        val now = System.currentTimeMillis()
        val clientId = UUID.randomUUID().toString()
        val values = ContentValues().apply {
            put("session_uuid", sessionUuid)
            put("client_mutation_id", clientId)
            put("barcode", barcode.trim())
            // An id of zero or less is stored as a null product_id, so the count is tied only to
            // its barcode.
            if (product != null && product.id > 0L) put("product_id", product.id) else putNull("product_id")
            put("quantity", quantity)
            putNullable("unit_code", UnitCatalog.normalizeUnit(unitCode))
            put("conversion_to_base", conversionToBase)
            // A note that is blank after trimming is stored as null.
            putNullable("note", note?.trim()?.takeIf { it.isNotBlank() })
            put("counted_at", now)
            put("state", "PENDING")
            put("attempt_count", 0)
            put("next_attempt_at", 0L)
            put("created_at", now)
            put("updated_at", now)
        }
        val id = writableDatabase.insertOrThrow("stocktake_counts", null, values)
        // The row was just inserted by this call, so the lookup is expected to find it.
        return getStocktakeCountMutation(id)!!
    }

    /**
     * The limit is clamped to 1..100 for this queue.
     */
    fun readyStocktakeCounts(
        now: Long = System.currentTimeMillis(),
        limit: Int = 50
    ): List<StocktakeCountMutation> = readableDatabase.query(
        "stocktake_counts",
        null,
        "state IN ('PENDING','FAILED') AND next_attempt_at <= ?",
        arrayOf(now.toString()),
        null,
        null,
        "created_at ASC",
        limit.coerceIn(1, 100).toString()
    ).use { cursor ->
        buildList { while (cursor.moveToNext()) add(cursor.toStocktakeCountMutation()) }
    }

    fun markStocktakeAttempt(ids: List<Long>, nextAttemptAt: Long) =
        markQueueAttempt("stocktake_counts", ids, nextAttemptAt)

    fun markStocktakeSuccess(id: Long, serverStatus: String?) {
        val now = System.currentTimeMillis()
        writableDatabase.update(
            "stocktake_counts",
            ContentValues().apply {
                put("state", "SYNCED")
                put("next_attempt_at", 0L)
                putNull("last_error")
                putNullable("server_status", serverStatus)
                put("updated_at", now)
                put("synced_at", now)
            },
            "id = ?",
            arrayOf(id.toString())
        )
    }

    fun markStocktakeFailure(id: Long, message: String, retryAt: Long, permanent: Boolean = false) =
        markQueueFailure("stocktake_counts", id, message, retryAt, permanent)

    fun stocktakeSyncStats(): CatalogSyncStats = queueStats("stocktake_counts")

    fun retryFailedStocktakeNow() = retryQueueNow("stocktake_counts")

    /**
     * The default is 90 days, which is 7,776,000,000 ms.
     */
    fun purgeSyncedStocktakeCounts(olderThanMs: Long = 90L * 24 * 60 * 60 * 1000) {
        val cutoff = System.currentTimeMillis() - olderThanMs
        writableDatabase.delete(
            "stocktake_counts",
            "state = 'SYNCED' AND synced_at IS NOT NULL AND synced_at < ?",
            arrayOf(cutoff.toString())
        )
    }
}
