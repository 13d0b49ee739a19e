/*
 * Holds one counted product for the iPos 5 stock-take sheet.
 */
package id.tellalio.app.export

data class IPos5StocktakeLine(
    val itemCode: String?,
    val barcode: String,
    val physicalQuantity: Double,
    val note: String? = null,
)
