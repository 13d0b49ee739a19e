/*
 * Sums the pending, failed and synced counts of the global catalog, store catalog and stocktake
 * stats into overall totals.
 */
package id.tellalio.app.data

data class CloudSyncStats(
    val globalCatalog: CatalogSyncStats,
    val storeCatalog: CatalogSyncStats,
    val stocktake: CatalogSyncStats
) {
    val pending: Int get() = globalCatalog.pending + storeCatalog.pending + stocktake.pending
    val failed: Int get() = globalCatalog.failed + storeCatalog.failed + stocktake.failed
    val synced: Int get() = globalCatalog.synced + storeCatalog.synced + stocktake.synced
}
