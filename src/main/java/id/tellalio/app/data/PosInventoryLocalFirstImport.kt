/*
 * Reports a local-first import: total rows, local stats, whether cloud sync was tried and
 * succeeded, and the cloud stats or error.
 */
package id.tellalio.app.data

import id.tellalio.app.lookup.PosInventoryImportStats

data class PosInventoryLocalFirstImport(
    val totalRows: Int,
    val localStats: PosInventoryImportStats,
    val syncAttempted: Boolean,
    val cloudSynced: Boolean,
    val cloudStats: PosInventoryImportStats? = null,
    val cloudError: String? = null,
)
