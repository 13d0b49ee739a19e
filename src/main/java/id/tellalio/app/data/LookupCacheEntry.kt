package id.tellalio.app.data

/**
 * One row in the lookup cache.
 */
data class LookupCacheEntry(
    val barcode: String,
    val itemCode: String? = null,
    val name: String?,
    val brand: String?,
    val manufacturer: String?,
    val variant: String?,
    val category: String?,
    val source: String,
    val sourceLicense: String?,
    val confidence: String,
    val found: Boolean,
    val cachedAt: Long,
)
