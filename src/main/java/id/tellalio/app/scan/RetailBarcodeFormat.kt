/*
 * Lists the retail symbologies that RetailBarcodeNormalizer can validate and canonicalize.
 */
package id.tellalio.app.scan

enum class RetailBarcodeFormat {
    EAN_13,
    EAN_8,
    UPC_A,
    UPC_E
}
