/*
 * One POS catalog import row: barcode and itemCode are required, and every other field defaults to
 * null.
 */
package id.tellalio.app.data

data class PosCatalogImportRow(
    val barcode: String,
    val itemCode: String,
    val name: String? = null,
    val brand: String? = null,
    val manufacturer: String? = null,
    val category: String? = null,
    val unit: String? = null,
    val externalPosId: String? = null,
)
