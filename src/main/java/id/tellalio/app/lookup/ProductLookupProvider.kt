/*
 * Defines a barcode lookup source. By default a source works offline, is not throttled and has no
 * license text.
 */
package id.tellalio.app.lookup

interface ProductLookupProvider {
    val id: String
    val displayName: String
    val requiresNetwork: Boolean get() = false
    val minimumIntervalMs: Long get() = 0L
    val dataLicense: String? get() = null
    fun lookup(barcode: String): LookupResult
}
