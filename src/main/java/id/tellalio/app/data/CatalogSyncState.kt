/*
 * The lifecycle states that a catalog sync mutation row can hold.
 */
package id.tellalio.app.data

enum class CatalogSyncState {
    PENDING,
    SYNCED,
    FAILED,
}
