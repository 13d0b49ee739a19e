/*
 * Immutable value holding one device's role, status, version and last-seen time.
 */
package id.tellalio.app.data

data class StoreDevice(
    val installationId: Long,
    val deviceName: String?,
    val role: String,
    val appVersion: String,
    val status: String,
    val lastSeenAt: String?,
    val thisDevice: Boolean,
)
