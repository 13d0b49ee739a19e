/*
 * Pairs catalog metadata with a list of PosCatalogMapping rows as one value.
 */
package id.tellalio.app.data

data class StorePosCatalogSnapshot(
    val meta: StorePosCatalogMeta,
    val rows: List<PosCatalogMapping>,
)
