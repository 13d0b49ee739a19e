/*
 * The result of fetching server catalog stats, which is either the stats or a failure message.
 */
package id.tellalio.app.lookup

sealed interface ServerCatalogStatsOutcome {
    data class Success(val stats: ServerCatalogStats) : ServerCatalogStatsOutcome
    data class Failure(val message: String) : ServerCatalogStatsOutcome
}
