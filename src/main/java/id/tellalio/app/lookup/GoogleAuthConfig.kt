/*
 * Bundles an enabled flag with a non-null web client ID string.
 */
package id.tellalio.app.lookup

data class GoogleAuthConfig(
    val enabled: Boolean,
    val webClientId: String,
)
