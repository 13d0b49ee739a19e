/*
 * Holds an account's identity; unless given, the email counts as unverified and the provider as
 * "password".
 */
package id.tellalio.app.lookup

data class AccountProfile(
    val accountId: Long,
    val email: String,
    val displayName: String,
    val emailVerified: Boolean = false,
    val authProvider: String = "password"
)
