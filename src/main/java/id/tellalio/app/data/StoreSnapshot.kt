/*
 * Immutable view of one store's identity, status, device counts and plan limits.
 */
package id.tellalio.app.data

data class StoreSnapshot(
    val storeId: Long,
    val storeUuid: String,
    val name: String,
    val status: String,
    val currentDeviceRole: String,
    val activeDevices: Int,
    val maxDevices: Int?,
    val dataGeneration: Long = 1,
    val avatarVersion: Long = 0,
    val plan: String = "none",
    val productsUsed: Int = 0,
    val maxProducts: Int? = null,
)
