/*
 * A store available to the account, with its role, plan and usage counts; the maximums are
 * nullable.
 */
package id.tellalio.app.lookup

data class AccountStoreChoice(
    val storeId: Long,
    val storeUuid: String,
    val name: String,
    val role: String,
    val activeDevices: Int,
    val maxDevices: Int?,
    val plan: String,
    val productsUsed: Int,
    val maxProducts: Int?
)
