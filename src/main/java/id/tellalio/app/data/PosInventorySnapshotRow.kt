/*
 * Carries one point-of-sale inventory snapshot line, giving a barcode's system quantity and
 * optional code, id and unit.
 */
package id.tellalio.app.data

/**
 * importedAt defaults to the epoch-millisecond time at which the row is created.
 */
data class PosInventorySnapshotRow(
    val barcode: String,
    val systemQuantity: Double,
    val itemCode: String? = null,
    val externalPosId: String? = null,
    val unit: String? = null,
    val importedAt: Long = System.currentTimeMillis(),
)
