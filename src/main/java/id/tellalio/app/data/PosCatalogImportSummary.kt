/*
 * Totals for one POS catalog import session, plus sample rows; failedRows defaults to zero, active
 * to true and samples to an empty list.
 */
package id.tellalio.app.data

data class PosCatalogImportSummary(
    val sessionUuid: String,
    val fileName: String,
    val sourceLabel: String,
    val importedAt: Long,
    val totalRows: Int,
    val matchedProducts: Int,
    val itemCodesUpdated: Int,
    val detailsFilled: Int,
    val waitingForScan: Int,
    val failedRows: Int = 0,
    val active: Boolean = true,
    val samples: List<PosCatalogImportRow> = emptyList(),
)
