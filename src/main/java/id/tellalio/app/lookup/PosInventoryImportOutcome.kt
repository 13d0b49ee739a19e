/*
 * Counts of accepted and rejected rows, plus the import stats.
 */
package id.tellalio.app.lookup

data class PosInventoryImportOutcome(
    val accepted: Int,
    val rejected: Int,
    val stats: PosInventoryImportStats
)
