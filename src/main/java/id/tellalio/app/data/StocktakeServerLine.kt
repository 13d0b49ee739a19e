/*
 * One product's stocktake count totals, with an optional system quantity and difference.
 */
package id.tellalio.app.data

/**
 * Barcode, name and the three count fields are never null.
 */
data class StocktakeServerLine(
    val storeProductId: Long?,
    val itemCode: String?,
    val barcode: String,
    val name: String,
    val brand: String?,
    val baseUnit: String?,
    val physicalQuantity: Double,
    val countEntries: Int,
    val deviceCount: Int,
    val systemQuantity: Double?,
    val difference: Double?
)
