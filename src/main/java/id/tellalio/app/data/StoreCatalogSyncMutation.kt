/*
 * Holds one product catalog change as an immutable value, together with its sync progress: state,
 * attempt count, next attempt time, last error and the server's reply.
 */
package id.tellalio.app.data

/**
 * Without explicit values, an instance starts PENDING with zero attempts and nextAttemptAt 0;
 * createdAt and updatedAt read the clock separately, so they can differ slightly.
 */
data class StoreCatalogSyncMutation(
    val id: Long = 0,
    val clientMutationId: String,
    val productId: Long?,
    val operation: String = "upsert",
    val barcode: String,
    val productGroupUuid: String,
    val relatedBarcode: String?,
    val itemCode: String?,
    val name: String,
    val brand: String?,
    val manufacturer: String?,
    val category: String?,
    val notes: String?,
    val source: String?,
    val globalCatalogId: Long?,
    val packageLabel: String?,
    val unitCode: String?,
    val unitDimension: UnitDimension?,
    val baseUnit: String?,
    val conversionToBase: Double,
    val netContentValue: Double?,
    val netContentUnit: String?,
    val externalPosId: String?,
    val state: CatalogSyncState = CatalogSyncState.PENDING,
    val attemptCount: Int = 0,
    val nextAttemptAt: Long = 0,
    val lastError: String? = null,
    val serverStatus: String? = null,
    val serverProductId: Long? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val syncedAt: Long? = null
)
