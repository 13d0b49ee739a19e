/*
 * Holds one row imported from a point-of-sale inventory export. Each row has a barcode and a
 * recorded quantity, plus optional product details.
 */
package id.tellalio.app.lookup

data class PosInventoryImportRow(
    val barcode: String,
    val systemQuantity: Double,
    val itemCode: String? = null,
    val externalPosId: String? = null,
    val unit: String? = null,
    val name: String? = null,
    val brand: String? = null,
    val manufacturer: String? = null,
    val category: String? = null,
)
