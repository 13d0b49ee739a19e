/*
 * Item code and weight in kilograms read from a variable-weight barcode.
 */
package id.tellalio.app.scan

data class VariableWeightBarcode(
    val itemCode: String,
    val kilograms: Double,
)
