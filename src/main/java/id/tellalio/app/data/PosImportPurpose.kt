/*
 * Distinguishes the two purposes of a point-of-sale import: catalog or stocktake.
 */
package id.tellalio.app.data

enum class PosImportPurpose {
    CATALOG,
    STOCKTAKE,
}
