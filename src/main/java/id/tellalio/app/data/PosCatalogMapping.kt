/*
 * Holds one point-of-sale catalog row for a barcode, tagged with the import session that produced
 * it and its import time.
 */
package id.tellalio.app.data

data class PosCatalogMapping(
    val sessionUuid: String,
    val barcode: String,
    val itemCode: String,
    val name: String?,
    val brand: String?,
    val manufacturer: String?,
    val category: String?,
    val unit: String?,
    val externalPosId: String?,
    val importedAt: Long
)
