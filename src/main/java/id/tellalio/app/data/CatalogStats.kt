/*
 * Holds four catalog counts; duplicateScans is a Long while the other three are Int.
 */
package id.tellalio.app.data

data class CatalogStats(
    val total: Int,
    val recognized: Int,
    val unknown: Int,
    val duplicateScans: Long
)
