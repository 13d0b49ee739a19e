/*
 * Pairs a canonical GTIN with the trimmed scanned digits and their format.
 */
package id.tellalio.app.scan

data class NormalizedRetailBarcode(
    val canonicalValue: String,
    val rawValue: String,
    val format: RetailBarcodeFormat
)
