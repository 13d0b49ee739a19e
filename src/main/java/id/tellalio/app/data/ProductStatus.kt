/*
 * Two-state recognition flag for Product, whose status defaults to UNKNOWN.
 */
package id.tellalio.app.data

enum class ProductStatus {
    RECOGNIZED,
    UNKNOWN
}
