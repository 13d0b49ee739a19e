/*
 * Records one barcode count in a stocktake session, with fields that track its upload state,
 * attempts and errors.
 */
package id.tellalio.app.data

/**
 * By default a record starts PENDING with zero attempts, and both timestamps read the clock when
 * it is built.
 */
data class StocktakeCountMutation(
    val id: Long = 0,
    val sessionUuid: String,
    val clientMutationId: String,
    val barcode: String,
    val productId: Long?,
    val quantity: Double,
    val unitCode: String?,
    val conversionToBase: Double,
    val note: String?,
    val countedAt: Long,
    val state: CatalogSyncState = CatalogSyncState.PENDING,
    val attemptCount: Int = 0,
    val nextAttemptAt: Long = 0,
    val lastError: String? = null,
    val serverStatus: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis(),
    val syncedAt: Long? = null
)
