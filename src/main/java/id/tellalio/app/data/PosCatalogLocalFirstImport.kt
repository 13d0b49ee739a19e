package id.tellalio.app.data

/**
 * Result from the local-first import path.
 */
data class PosCatalogLocalFirstImport(
    val summary: PosCatalogImportSummary,
    val syncAttempted: Boolean,
    val cloudSynced: Boolean,
    val cloudError: String? = null,
)
