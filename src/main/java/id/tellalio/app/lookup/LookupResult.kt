/*
 * Models the three outcomes of a barcode lookup: a found product with optional catalog, packaging
 * and unit data, a miss, or an error marked retryable or not.
 */
package id.tellalio.app.lookup

import id.tellalio.app.data.UnitDimension

/**
 * Each case overrides the open barcode as its own constructor property, so the barcode counts in
 * that case's equals, hashCode and copy.
 */
sealed class LookupResult(open val barcode: String) {
    /**
     * Besides barcode, only name and source must be given.
     */
    data class Found(
        override val barcode: String,
        val name: String,
        val brand: String? = null,
        val manufacturer: String? = null,
        val variant: String? = null,
        val category: String? = null,
        val source: String,
        val sourceLicense: String? = null,
        val confidence: String = "provider-data",
        val globalCatalogId: Long? = null,
        val packageLabel: String? = null,
        val unit: String? = null,
        val unitDimension: UnitDimension? = null,
        val baseUnit: String? = null,
        val conversionToBase: Double? = null,
        val netContentValue: Double? = null,
        val netContentUnit: String? = null,
    ) : LookupResult(barcode)

    data class NotFound(override val barcode: String, val source: String) : LookupResult(barcode)

    data class Error(
        override val barcode: String,
        val source: String,
        val message: String,
        val retryable: Boolean,
    ) : LookupResult(barcode)
}
