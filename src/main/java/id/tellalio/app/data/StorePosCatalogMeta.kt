/*
 * Immutable pair of a catalog revision number and a row count.
 */
package id.tellalio.app.data

data class StorePosCatalogMeta(
    val revision: Long,
    val rows: Int,
)
