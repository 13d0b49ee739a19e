/*
 * Holds row and matched counts, plus the last import time if known.
 */
package id.tellalio.app.data

data class LocalPosInventoryStats(
    val rows: Int,
    val matched: Int,
    val lastImportedAt: Long?
)
