/*
 * Exposes the catalog API client as a network-backed product lookup provider with no minimum
 * interval between calls. Lookups and session preparation go straight to a client built from the
 * application context and the build-configured base URL.
 */
package id.tellalio.app.lookup

import android.content.Context
import id.tellalio.app.BuildConfig

class CatalogApiProvider(context: Context) : ProductLookupProvider {
    override val id = "tellalio_catalog"
    override val displayName = "TellaLio Catalog"
    override val requiresNetwork = true
    override val dataLicense: String? = null
    override val minimumIntervalMs = 0L

    private val client = CatalogApiClient(context.applicationContext, BuildConfig.CATALOG_API_BASE_URL)

    fun prepareSession() = client.prepareSession()

    override fun lookup(barcode: String): LookupResult = client.lookup(barcode)
}
