package id.tellalio.app.data

/**
 * Result from the local-first import path.
 */
data class PosCatalogLocalFirstImport(
    val summary: PosCatalogImportSummary,
    val cloudAttempted: Boolean,
    val cloudSynced: Boolean,
    val cloudMessage: String? = null,
)
