/*
 * Resolves barcodes to products. It first checks a cache in the catalog database, then asks the
 * providers in list order. Network providers are used only when allowed and online, and each one
 * is paced by its id. The first Found result is cached and returned, while errors are passed back
 * without being cached.
 */
package id.tellalio.app.lookup

import id.tellalio.app.data.CatalogDatabase
import id.tellalio.app.data.LookupCacheEntry

class ProductLookupService(
    private val db: CatalogDatabase,
    private val providers: List<ProductLookupProvider>,
    private val networkAvailable: () -> Boolean = { true }
) {
    private val pacingLock = Any()
    // Holds the earliest allowed call time for each provider id. The sleep happens while
    // pacingLock is held, so paced calls on other threads wait behind it.
    private val nextAllowedCallAt = mutableMapOf<String, Long>()

    fun cached(barcode: String): LookupResult? {
        val now = System.currentTimeMillis()
        val cached = db.getCache(barcode, FOUND_TTL_MS) ?: return null
        // getCache applies the 30-day limit, and this line limits not-found entries to one day.
        // For example, a miss cached two days ago is ignored, so the providers are asked again.
        if (!cached.found && now - cached.cachedAt > NOT_FOUND_TTL_MS) return null
        return cached.toResult()
    }

    // Resolves a barcode without the network: the cache first, then each non-network provider in
    // order. Only a Found result is cached and returned, and NotFound or Error gives null.
    fun local(barcode: String): LookupResult? = cached(barcode) ?: providers.firstNotNullOfOrNull { provider ->
        if (provider.requiresNetwork) return@firstNotNullOfOrNull null
        when (val result = provider.lookup(barcode)) {
            is LookupResult.Found -> result.also { db.putCache(it.toCache()) }
            is LookupResult.NotFound, is LookupResult.Error -> null
        }
    }

    // Without the network fallback, network providers are skipped and a miss is not cached, so it
    // cannot block a later online lookup.
    fun lookup(barcode: String, allowNetworkFallback: Boolean = true, callback: (LookupResult) -> Unit) {
        cached(barcode)?.let { callback(it); return }
        var lastNotFound: LookupResult.NotFound? = null
        var lastError: LookupResult.Error? = null
        for (provider in providers) {
            if (provider.requiresNetwork && !allowNetworkFallback) continue
            if (provider.requiresNetwork && !networkAvailable()) {
                lastError = LookupResult.Error(barcode, provider.displayName, "Tidak ada internet; barcode disimpan lokal dan dapat diperiksa nanti.", retryable = true)
                continue
            }
            // Pacing may block the calling thread for up to the provider's minimum interval.
            if (provider.requiresNetwork) pace(provider)
            when (val result = provider.lookup(barcode)) {
                is LookupResult.Found -> { db.putCache(result.toCache()); callback(result); return }
                is LookupResult.NotFound -> lastNotFound = result
                is LookupResult.Error -> lastError = result
            }
        }
        // A retryable error wins over a not-found result, so the miss is not cached.
        if (lastError?.retryable == true) { callback(lastError); return }
        // A not-found result wins over an error that cannot be retried.
        lastNotFound?.let { if (allowNetworkFallback) db.putCache(it.toCache()); callback(it); return }
        lastError?.let { callback(it); return }
        // Reached only when no provider returned anything, for example with an empty provider list
        // or when every provider needs the network and the fallback is off.
        callback(LookupResult.NotFound(barcode, "provider-chain"))
    }

    private fun pace(provider: ProductLookupProvider) {
        val interval = provider.minimumIntervalMs
        if (interval <= 0L) return
        synchronized(pacingLock) {
            val now = System.currentTimeMillis()
            val nextAllowed = nextAllowedCallAt[provider.id] ?: 0L
            val wait = nextAllowed - now
            if (wait > 0) Thread.sleep(wait)
            // The next slot is counted from after the sleep, so calls are at least one interval
            // apart. With an interval of 1000 and the last call at t=0, a call at t=400 sleeps 600
            // ms.
            nextAllowedCallAt[provider.id] = System.currentTimeMillis() + interval
        }
    }

    // A found entry with a blank name reads back as NotFound. Either way, " (cache)" is added to
    // the source.
    private fun LookupCacheEntry.toResult(): LookupResult =
        if (found && !name.isNullOrBlank()) LookupResult.Found(barcode, name, brand, manufacturer, variant, category, "$source (cache)", sourceLicense, confidence)
        else LookupResult.NotFound(barcode, "$source (cache)")

    // cachedAt is stamped at write time, and cached() measures the not-found age from it.
    private fun LookupResult.Found.toCache() = LookupCacheEntry(barcode, name = name, brand = brand, manufacturer = manufacturer, variant = variant, category = category, source = source, sourceLicense = sourceLicense, confidence = confidence, found = true, cachedAt = System.currentTimeMillis())
    private fun LookupResult.NotFound.toCache() = LookupCacheEntry(barcode, name = null, brand = null, manufacturer = null, variant = null, category = null, source = source, sourceLicense = null, confidence = "unknown", found = false, cachedAt = System.currentTimeMillis())

    companion object {
        // 30 days in milliseconds, passed to getCache. The one-day not-found limit below is
        // checked in cached().
        private const val FOUND_TTL_MS = 30L * 24L * 60L * 60L * 1000L
        private const val NOT_FOUND_TTL_MS = 24L * 60L * 60L * 1000L
    }
}
