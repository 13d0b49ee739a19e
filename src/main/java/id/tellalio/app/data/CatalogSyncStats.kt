/*
 * Holds counts of catalog sync mutations in each state.
 */
package id.tellalio.app.data

data class CatalogSyncStats(
    val pending: Int,
    val failed: Int,
    val synced: Int,
) {
    /**
     * Pending plus failed rows, so 3 and 2 give 5.
     */
    val waiting: Int get() = pending + failed
}
