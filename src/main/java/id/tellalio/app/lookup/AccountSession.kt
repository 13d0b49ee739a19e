/*
 * Pairs an account with its stores; the verification fields default to null and googleNewAccount
 * to false.
 */
package id.tellalio.app.lookup

data class AccountSession(
    val account: AccountProfile,
    val stores: List<AccountStoreChoice>,
    val verificationSent: Boolean? = null,
    val verificationDeliveryError: String? = null,
    val googleNewAccount: Boolean = false
)
