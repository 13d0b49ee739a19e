/*
 * Counts data problems for an iPos export. Unresolved names or duplicate barcodes block the
 * export. Missing categories, brands or units only raise warnings.
 */
package id.tellalio.app.export

data class IPosReadiness(
    val unresolvedNames: Int,
    val missingCategories: Int,
    val missingBrands: Int,
    val missingUnits: Int,
    val legacyStockPlaceholders: Int,
    val duplicateBarcodes: Int,
    val warehouseCode: String,
) {
    val hasBlockingErrors: Boolean
        get() = unresolvedNames > 0 || duplicateBarcodes > 0

    val hasWarnings: Boolean
        get() = hasBlockingErrors || missingCategories > 0 || missingBrands > 0 || missingUnits > 0
}
