/*
 * Summarises an import with its row count, matched count and optional last-import time.
 */
package id.tellalio.app.lookup

data class PosInventoryImportStats(
    val rows: Int,
    val matched: Int,
    val lastImportedAt: String?,
)
