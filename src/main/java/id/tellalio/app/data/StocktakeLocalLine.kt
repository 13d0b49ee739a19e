/*
 * Sums the local count for one barcode with optional product details; system quantity and
 * difference default to null.
 */
package id.tellalio.app.data

data class StocktakeLocalLine(
    val barcode: String,
    val productId: Long?,
    val itemCode: String?,
    val name: String?,
    val brand: String?,
    val baseUnit: String?,
    val quantityBase: Double,
    val scanEntries: Int,
    val systemQuantity: Double? = null,
    val difference: Double? = null
)
