/*
 * Holds one counted item's identifying data and physically counted quantity for the stocktake
 * export.
 */
package id.tellalio.app.export

data class KasirPintarStocktakeLine(
    val itemCode: String?,
    val barcode: String?,
    val name: String?,
    val physicalLabel: String?,
    val notes: String?,
    val category: String?,
    val physicalQuantity: Double,
)
