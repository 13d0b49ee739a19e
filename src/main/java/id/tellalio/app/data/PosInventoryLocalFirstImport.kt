package id.tellalio.app.data

import id.tellalio.app.lookup.PosInventoryImportStats

/**
 * Result of a local-first import; cloud stats and message stay null unless provided.
 */
data class PosInventoryLocalFirstImport(
    val accepted: Int,
    val localStats: PosInventoryImportStats,
    val cloudAttempted: Boolean,
    val cloudSynced: Boolean,
    val cloudStats: PosInventoryImportStats? = null,
    val cloudMessage: String? = null,
)
