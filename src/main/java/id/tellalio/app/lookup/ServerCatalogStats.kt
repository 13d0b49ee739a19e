/*
 * Holds server catalog counts: products by review status, and contributions in total, pending and
 * today.
 */
package id.tellalio.app.lookup

data class ServerCatalogStats(
    val totalProducts: Int,
    val provisionalProducts: Int,
    val verifiedProducts: Int,
    val disputedProducts: Int,
    val totalContributions: Int,
    val pendingContributions: Int,
    val todayContributions: Int,
)
