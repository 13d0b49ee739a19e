/*
 * Keeps the local product catalog in step with barcode scans, lookup results and manual edits, and
 * queues outgoing catalog contributions for each change. Every product read goes through
 * findExisting, which tries each storage alias of a barcode and merges imported POS mapping data
 * into the row it finds. Work that touches the database runs on io, and provider lookups run on
 * lookupIo; a lookup's result is written back through another io task. Callbacks are invoked from
 * those background threads, never from the caller's thread. A contribution is only queued for a
 * product that has a name, and each queue that accepts one triggers onContributionQueued.
 */
package id.tellalio.app.data

import id.tellalio.app.lookup.LookupResult
import id.tellalio.app.lookup.ProductLookupService
import id.tellalio.app.scan.RetailBarcodeNormalizer
import java.util.concurrent.ExecutorService

/**
 * io runs database work and lookupIo runs provider lookups, so a slow lookup does not hold up
 * database tasks. onContributionQueued is invoked after any enqueue that is accepted, and also
 * after a sync retry.
 */
class CatalogRepository(
    private val db: CatalogDatabase,
    private val lookupService: ProductLookupService,
    private val io: ExecutorService,
    private val lookupIo: ExecutorService,
    private val onContributionQueued: () -> Unit = {}
) {
    // Outcome of resolveBarcode: a named product that already exists, or the result of a provider
    // lookup.
    sealed class ScanResolution {
        data class Duplicate(val product: Product) : ScanResolution()
        data class Lookup(val result: LookupResult) : ScanResolution()
    }

    // Outcome of quickCapture. SavedPending is followed by exactly one of Enriched or
    // NeedsIdentification once the background lookup answers, so one scan can reach the callback
    // twice.
    sealed class QuickCaptureResolution {
        data class Duplicate(val product: Product) : QuickCaptureResolution()
        data class SavedPending(val product: Product) : QuickCaptureResolution()
        data class SavedResolved(val product: Product) : QuickCaptureResolution()
        data class Enriched(val product: Product) : QuickCaptureResolution()
        data class NeedsIdentification(val product: Product, val lookupResult: LookupResult) : QuickCaptureResolution()
    }

    // A row counts as a duplicate only when it has a non-blank name. A nameless row left by an
    // earlier quick capture falls through to a lookup instead.
    fun resolveBarcode(barcode: String, callback: (ScanResolution) -> Unit) {
        val normalized = barcode.trim()
        io.execute {
            val existing = findExisting(normalized)
            if (existing != null && !existing.name.isNullOrBlank()) {
                // The duplicate counter and the store queue are updated before the callback, so
                // the caller sees a state in which both are already recorded.
                db.incrementDuplicateScan()
                queueStoreProduct(existing)
                callback(ScanResolution.Duplicate(existing))
                return@execute
            }

            lookupIo.execute {
                // Network fallback is allowed only when a nameless row already exists for this
                // barcode. A barcode that has never been seen is looked up without the network
                // here.
                lookupService.lookup(normalized, allowNetworkFallback = existing != null) { result ->
                    callback(ScanResolution.Lookup(result))
                }
            }
        }
    }

    fun quickCapture(barcode: String, callback: (QuickCaptureResolution) -> Unit) {
        val normalized = barcode.trim()
        io.execute {
            val existing = findExisting(normalized)
            if (existing != null && !existing.name.isNullOrBlank()) {
                db.incrementDuplicateScan()
                queueStoreProduct(existing)
                callback(QuickCaptureResolution.Duplicate(existing))
                return@execute
            }

            // A nameless row already exists. The caller gets it at once, and the network lookup
            // then fills it in the background.
            if (existing != null) {
                callback(QuickCaptureResolution.SavedPending(existing))
                lookupIo.execute {
                    lookupService.lookup(normalized, allowNetworkFallback = true) { enrichedResult ->
                        io.execute {
                            // If the row was deleted while the lookup ran, applyBackgroundLookup
                            // returns null and the callback reports the stale row read at scan
                            // time.
                            val updated = applyBackgroundLookup(normalized, enrichedResult) ?: existing
                            if (enrichedResult is LookupResult.Found) {
                                callback(QuickCaptureResolution.Enriched(updated))
                            } else {
                                callback(QuickCaptureResolution.NeedsIdentification(updated, enrichedResult))
                            }
                        }
                    }
                }
                return@execute
            }

            // A barcode seen for the first time is resolved through lookupService.local on the io
            // thread. Only a miss there leads to a placeholder row and a network lookup.
            val result = lookupService.local(normalized)
            if (result is LookupResult.Found) {
                var saved = productFromLookup(result)
                val id = db.insertProduct(saved)
                // A non-positive id is handled as a failed insert. The row is then read back by
                // barcode, and the unsaved object is used only if nothing is found.
                saved = if (id > 0) db.getProduct(id) ?: saved.copy(id = id) else findExisting(normalized) ?: saved
                queueStoreProduct(saved)
                callback(QuickCaptureResolution.SavedResolved(saved))
            } else {
                // The placeholder is saved with status UNKNOWN and no name. applyImportedPosData
                // may still fill in fields from a POS mapping, and queueStoreProduct would skip it
                // unless the mapping supplies a name.
                val unresolved = applyImportedPosData(
                    Product(
                        barcode = normalized,
                        name = null,
                        source = "pending-lookup",
                        confidence = "unknown",
                        status = ProductStatus.UNKNOWN
                    )
                )
                val id = db.insertProduct(unresolved)
                val saved = if (id > 0) db.getProduct(id) ?: unresolved.copy(id = id) else findExisting(normalized) ?: unresolved
                callback(QuickCaptureResolution.SavedPending(saved))

                // This lookup runs after SavedPending has been delivered, so the caller already
                // holds a row id when Enriched or NeedsIdentification arrives.
                lookupIo.execute {
                    lookupService.lookup(normalized, allowNetworkFallback = true) { enrichedResult ->
                        io.execute {
                            val updated = applyBackgroundLookup(normalized, enrichedResult) ?: saved
                            if (enrichedResult is LookupResult.Found) {
                                callback(QuickCaptureResolution.Enriched(updated))
                            } else {
                                callback(QuickCaptureResolution.NeedsIdentification(updated, enrichedResult))
                            }
                        }
                    }
                }
            }
        }
    }

    // Runs synchronously on the caller's thread. An existing row is only changed when it has no
    // name and the result is Found. A row that already has a name, or any NotFound or Error
    // result, leaves the stored row as it is and returns it.
    fun saveFromLookup(result: LookupResult): Product {
        val existing = findExisting(result.barcode)
        if (existing != null) {
            if (result is LookupResult.Found && existing.name.isNullOrBlank()) {
                return applyLookupToExisting(existing, result)
            }
            queueStoreProduct(existing)
            return existing
        }

        var product = productFromLookup(result)
        val id = db.insertProduct(product)
        product = if (id > 0) db.getProduct(id) ?: product.copy(id = id) else findExisting(product.barcode) ?: product
        // Only a newly inserted product from a Found result can be queued as a provider
        // observation. Whether it is queued depends on queueProviderObservationIfEligible.
        if (result is LookupResult.Found) queueProviderObservationIfEligible(product, result)
        queueStoreProduct(product)
        return product
    }

    // The user has confirmed this result. Its source becomes "user-reviewed:" plus the provider's
    // source, the license is dropped and the status is set to RECOGNIZED.
    fun saveReviewedLookup(result: LookupResult.Found): Product {
        val now = System.currentTimeMillis()
        val existing = findExisting(result.barcode)
        val reviewed = productFromLookup(result).copy(
            source = "user-reviewed:${result.source}",
            sourceLicense = null,
            confidence = "user-confirmed",
            status = ProductStatus.RECOGNIZED,
            updatedAt = now
        )
        val product = if (existing != null) {
            // The reviewed identity fields replace the stored ones. Optional packaging fields keep
            // the stored value when the review has none, but conversionToBase is always taken from
            // the review.
            val updated = existing.copy(
                name = reviewed.name,
                brand = reviewed.brand,
                manufacturer = reviewed.manufacturer,
                variant = reviewed.variant,
                category = reviewed.category,
                source = reviewed.source,
                sourceLicense = null,
                confidence = reviewed.confidence,
                status = ProductStatus.RECOGNIZED,
                globalCatalogId = reviewed.globalCatalogId ?: existing.globalCatalogId,
                packageLabel = reviewed.packageLabel ?: existing.packageLabel,
                unitDimension = reviewed.unitDimension ?: existing.unitDimension,
                baseUnit = reviewed.baseUnit ?: existing.baseUnit,
                conversionToBase = reviewed.conversionToBase,
                netContentValue = reviewed.netContentValue ?: existing.netContentValue,
                netContentUnit = reviewed.netContentUnit ?: existing.netContentUnit,
                updatedAt = now
            ).let { reviewedProduct ->
                if (reviewedProduct.itemCode.isNullOrBlank() || ItemCodeGenerator.isLegacyAutoCode(reviewedProduct.itemCode)) {
                    // A new item code is generated only when the current code is blank or is a
                    // legacy auto code. A code the user typed is kept.
                    reviewedProduct.copy(itemCode = ItemCodeGenerator.fromProduct(reviewedProduct, existing.id))
                } else {
                    reviewedProduct
                }
            }
            db.updateProduct(updated)
            db.getProduct(existing.id) ?: updated
        } else {
            // For a new row the item code is generated after the insert, because
            // ItemCodeGenerator.fromProduct is given the id that the database assigned.
            val id = db.insertProduct(reviewed)
            val saved = if (id > 0) db.getProduct(id) ?: reviewed.copy(id = id) else findExisting(result.barcode) ?: reviewed
            if (saved.itemCode.isNullOrBlank() || ItemCodeGenerator.isLegacyAutoCode(saved.itemCode)) {
                val withCode = saved.copy(
                    itemCode = ItemCodeGenerator.fromProduct(saved, saved.id),
                    updatedAt = now
                )
                db.updateProduct(withCode)
                db.getProduct(saved.id) ?: withCode
            } else {
                saved
            }
        }
        // The mutation type records whether the product was identified for the first time here or
        // an existing row was corrected.
        db.enqueueCatalogContribution(
            product,
            if (existing == null) CatalogMutationType.MANUAL_IDENTIFICATION
            else CatalogMutationType.IDENTITY_CORRECTION
        )
        queueStoreProduct(product)
        onContributionQueued()
        return product
    }

    // Writes a name the user entered, or records an unnamed product with optional evidence. Blank
    // name and brand strings are treated as null.
    fun saveManualUnknown(
        barcode: String,
        name: String?,
        brand: String? = null,
        explicitlyBrandless: Boolean = false,
        evidencePhotoPath: String? = null
    ): Product {
        val normalized = barcode.trim()
        val normalizedName = name?.trim()?.takeIf(String::isNotBlank)
        val normalizedBrand = brand?.trim()?.takeIf(String::isNotBlank)
        val now = System.currentTimeMillis()
        val existing = findExisting(normalized)
        if (existing != null) {
            // The stored name is replaced even when normalizedName is null, so saving with no name
            // clears an earlier name. With explicitlyBrandless the brand is cleared; otherwise a
            // new brand wins and a missing brand keeps the old one.
            val updated = existing.copy(
                name = normalizedName,
                brand = if (explicitlyBrandless) null else normalizedBrand ?: existing.brand,
                source = when {
                    normalizedName != null -> "manual"
                    // A brand together with a photo but no name marks the row as waiting for OCR.
                    // For example, brand "X" plus a photo path gives source "photo-ocr-pending"
                    // and confidence "ocr-candidate".
                    normalizedBrand != null && evidencePhotoPath != null -> "photo-ocr-pending"
                    else -> "manual-pending"
                },
                confidence = when {
                    normalizedName != null -> "user-confirmed"
                    normalizedBrand != null && evidencePhotoPath != null -> "ocr-candidate"
                    else -> "unknown"
                },
                status = if (normalizedName == null) ProductStatus.UNKNOWN else ProductStatus.RECOGNIZED,
                evidencePhotoPath = evidencePhotoPath ?: existing.evidencePhotoPath,
                updatedAt = now
            ).let { product ->
                if (normalizedName != null && (product.itemCode.isNullOrBlank() || ItemCodeGenerator.isLegacyAutoCode(product.itemCode))) {
                    product.copy(itemCode = ItemCodeGenerator.fromProduct(product, existing.id))
                } else {
                    product
                }
            }
            db.updateProduct(updated)
            val saved = db.getProduct(existing.id) ?: updated
            // An unnamed save stays local: it queues no contribution and triggers no callback.
            if (!saved.name.isNullOrBlank()) {
                db.enqueueCatalogContribution(saved, CatalogMutationType.MANUAL_IDENTIFICATION)
                queueStoreProduct(saved)
                onContributionQueued()
            }
            return saved
        }

        // The rules for source, confidence and status are the same as in the update branch above.
        // A new row is also merged with any imported POS mapping.
        var product = applyImportedPosData(
            Product(
                barcode = normalized,
                name = normalizedName,
                brand = normalizedBrand,
                source = when {
                    normalizedName != null -> "manual"
                    normalizedBrand != null && evidencePhotoPath != null -> "photo-ocr-pending"
                    else -> "manual-pending"
                },
                confidence = when {
                    normalizedName != null -> "user-confirmed"
                    normalizedBrand != null && evidencePhotoPath != null -> "ocr-candidate"
                    else -> "unknown"
                },
                status = if (normalizedName == null) ProductStatus.UNKNOWN else ProductStatus.RECOGNIZED,
                evidencePhotoPath = evidencePhotoPath,
                createdAt = now,
                updatedAt = now
            )
        )
        val id = db.insertProduct(product)
        product = if (id > 0) db.getProduct(id) ?: product.copy(id = id) else findExisting(normalized) ?: product
        if (!product.name.isNullOrBlank()) {
            db.enqueueCatalogContribution(product, CatalogMutationType.MANUAL_IDENTIFICATION)
            queueStoreProduct(product)
            onContributionQueued()
        }
        return product
    }

    // Always allows network fallback and passes the callback straight to the lookup service,
    // without storing anything.
    fun freshLookup(barcode: String, callback: (LookupResult) -> Unit) {
        lookupIo.execute {
            lookupService.lookup(barcode.trim(), allowNetworkFallback = true, callback)
        }
    }

    fun stats(): CatalogStats = db.stats()

    fun list(query: String, status: ProductStatus?): List<Product> = db.listProducts(query, status)

    fun all(): List<Product> = db.allProducts()

    fun getByItemCode(itemCode: String): Product? = db.findProductByItemCode(itemCode)

    fun get(id: Long): Product? = db.getProduct(id)

    // The barcode is trimmed and then resolved through the same alias search that scans use.
    fun findByBarcode(barcode: String): Product? = findExisting(barcode.trim())

    // When relatedBarcode names a different, known barcode, this product joins that product's
    // group by taking its productGroupUuid. A blank value, the product's own barcode or an unknown
    // barcode leaves the group unchanged.
    fun update(product: Product): Boolean {
        val previous = db.getProduct(product.id)
        val related = product.relatedBarcode?.takeIf {
            it.isNotBlank() && !it.equals(product.barcode, ignoreCase = true)
        }?.let(::findExisting)
        val updatedProduct = if (related != null) {
            product.copy(productGroupUuid = related.productGroupUuid)
        } else {
            product
        }
        val updated = db.updateProduct(updatedProduct)
        if (updated) {
            val current = db.getProduct(product.id) ?: updatedProduct
            if (!current.name.isNullOrBlank()) queueStoreProduct(current)
            // A correction is queued only when the row existed before, still has a name, and some
            // identity field differs by identityChanged. Edits to other fields only reach the
            // store queue.
            if (previous != null && !current.name.isNullOrBlank() && identityChanged(previous, current)) {
                db.enqueueCatalogContribution(current, CatalogMutationType.IDENTITY_CORRECTION)
                onContributionQueued()
            }
        }
        return updated
    }

    fun syncStats(): CatalogSyncStats = db.syncStats()

    fun recentSyncMutations(limit: Int = 20): List<CatalogSyncMutation> =
        db.recentSyncMutations(limit)

    fun retryFailedSync() {
        db.retryFailedSyncNow()
        onContributionQueued()
    }

    // Returns false when the id is unknown. The deletion contribution is queued from the row that
    // is read before it is removed.
    fun delete(id: Long): Boolean {
        val product = db.getProduct(id) ?: return false
        if (!product.name.isNullOrBlank()) {
            db.enqueueStoreCatalogDeletion(product)
            onContributionQueued()
        }
        return db.deleteProduct(id)
    }

    fun clearCatalog() {
        db.clearCatalogData()
    }

    private fun findExisting(barcode: String): Product? {
        // The aliases are tried in the order storageAliases returns them, and the first stored
        // match wins.
        return RetailBarcodeNormalizer.storageAliases(barcode).firstNotNullOfOrNull { alias ->
            db.findProduct(alias)?.let { product ->
                val enriched = applyImportedPosData(product)
                // If the POS merge changes nothing, the database is not written to.
                if (enriched == product) return@let product
                // Persist imported POS data; keep the stored row if the update fails.
                runCatching {
                    if (db.updateProduct(enriched)) db.getProduct(product.id) ?: enriched else product
                }.getOrDefault(product)
            }
        }
    }

    private fun findPosCatalogMapping(barcode: String): PosCatalogMapping? {
        return RetailBarcodeNormalizer.storageAliases(barcode).firstNotNullOfOrNull { alias ->
            db.latestPosCatalogMapping(alias)
        }
    }

    private fun applyImportedPosData(product: Product): Product =
        PosCatalogMappingPolicy.merge(product, findPosCatalogMapping(product.barcode))

    // Builds an unsaved product from a lookup result. The id comes from the insert that follows.
    private fun productFromLookup(result: LookupResult): Product {
        val now = System.currentTimeMillis()
        val product = if (result is LookupResult.Found) {
            Product(
                barcode = result.barcode,
                name = result.name,
                brand = result.brand,
                manufacturer = result.manufacturer,
                variant = result.variant,
                category = result.category,
                source = result.source,
                sourceLicense = result.sourceLicense,
                confidence = result.confidence,
                status = ProductStatus.RECOGNIZED,
                unit = result.unit ?: Product.DEFAULT_UNIT,
                globalCatalogId = result.globalCatalogId,
                packageLabel = result.packageLabel,
                unitDimension = result.unitDimension ?: UnitCatalog.dimensionFor(result.unit),
                baseUnit = result.baseUnit ?: UnitCatalog.defaultBaseUnit(result.unitDimension ?: UnitCatalog.dimensionFor(result.unit)),
                conversionToBase = result.conversionToBase ?: UnitCatalog.defaultConversion(result.unit, result.unitDimension ?: UnitCatalog.dimensionFor(result.unit)),
                netContentValue = result.netContentValue,
                netContentUnit = result.netContentUnit,
                createdAt = now,
                updatedAt = now
            )
        } else {
            // A failed lookup still produces a row, with its outcome recorded in source: for
            // example, a NotFound from source S gives "S:not-found".
            Product(
                barcode = result.barcode,
                name = null,
                source = when (result) {
                    is LookupResult.NotFound -> "${result.source}:not-found"
                    is LookupResult.Error -> "lookup-error:${result.source}"
                    else -> "lookup-error"
                },
                confidence = "unknown",
                status = ProductStatus.UNKNOWN,
                createdAt = now,
                updatedAt = now
            )
        }
        return applyImportedPosData(product)
    }

    // Returns null when no row exists any more. A row that received a name while the lookup ran is
    // returned as it is, so a background result never overwrites it.
    private fun applyBackgroundLookup(barcode: String, result: LookupResult): Product? {
        val current = findExisting(barcode) ?: return null
        if (!current.name.isNullOrBlank()) return current
        return when (result) {
            is LookupResult.Found -> applyLookupToExisting(current, result)
            is LookupResult.NotFound -> {
                // A miss only records its outcome in source and confidence. The name and status
                // are left untouched.
                val updated = current.copy(
                    source = "${result.source}:not-found",
                    confidence = "unknown",
                    updatedAt = System.currentTimeMillis()
                )
                db.updateProduct(updated)
                db.getProduct(current.id) ?: updated
            }
            is LookupResult.Error -> {
                val updated = current.copy(
                    source = "lookup-error:${result.source}",
                    confidence = "unknown",
                    updatedAt = System.currentTimeMillis()
                )
                db.updateProduct(updated)
                db.getProduct(current.id) ?: updated
            }
        }
    }

    // Fills a nameless row from a Found result. Name, source, license, confidence and status come
    // from the result. For most other fields a stored value wins, while conversionToBase prefers
    // the result.
    private fun applyLookupToExisting(current: Product, result: LookupResult.Found): Product {
        val updated = current.copy(
            name = result.name,
            brand = current.brand ?: result.brand,
            manufacturer = current.manufacturer ?: result.manufacturer,
            variant = current.variant ?: result.variant,
            category = current.category ?: result.category,
            source = result.source,
            sourceLicense = result.sourceLicense,
            confidence = result.confidence,
            status = ProductStatus.RECOGNIZED,
            unit = current.unit ?: result.unit,
            globalCatalogId = current.globalCatalogId ?: result.globalCatalogId,
            packageLabel = current.packageLabel ?: result.packageLabel,
            unitDimension = current.unitDimension ?: result.unitDimension,
            baseUnit = current.baseUnit ?: result.baseUnit,
            conversionToBase = result.conversionToBase ?: current.conversionToBase,
            netContentValue = current.netContentValue ?: result.netContentValue,
            netContentUnit = current.netContentUnit ?: result.netContentUnit,
            updatedAt = System.currentTimeMillis()
        ).let { product ->
            if (ItemCodeGenerator.isLegacyAutoCode(current.itemCode) || current.itemCode.isNullOrBlank()) {
                // The legacy check is made on current.itemCode. Because the copy above keeps the
                // item code, this is the same value the new product holds.
                product.copy(itemCode = ItemCodeGenerator.fromProduct(product, current.id))
            } else {
                product
            }
        }
        db.updateProduct(updated)
        val saved = db.getProduct(current.id) ?: updated
        queueProviderObservationIfEligible(saved, result)
        queueStoreProduct(saved)
        return saved
    }

    private fun queueProviderObservationIfEligible(product: Product, result: LookupResult.Found) {
        // A cached answer counts as the same provider: "Y (cache)" becomes "Y". A result with a
        // blank or missing license is never queued.
        val provider = result.source.substringBefore(" (cache)").trim()
        val license = result.sourceLicense?.trim()?.takeIf(String::isNotBlank) ?: return
        // Results from these two sources are not queued as provider observations.
        if (provider.equals("TellaLio Catalog", ignoreCase = true) ||
            provider.equals("Katalog Offline", ignoreCase = true)
        ) return
        val contribution = product.copy(source = provider, sourceLicense = license)
        // The enqueue can return null, for example when the database does not accept the entry.
        // The callback is triggered only when something was actually queued.
        if (db.enqueueCatalogContribution(contribution, CatalogMutationType.PROVIDER_OBSERVATION) != null) {
            onContributionQueued()
        }
    }

    private fun queueStoreProduct(product: Product) {
        // Needs a saved row (id > 0) and a non-blank name. Unsaved rows and placeholder rows are
        // never sent to the store queue.
        if (product.id <= 0 || product.name.isNullOrBlank()) return
        if (db.enqueueStoreCatalogProduct(product) != null) onContributionQueued()
    }

    // Text fields are compared after trimming, so "Tea " and "Tea" count as equal. A null value
    // and an empty string still differ, and the numeric fields are compared exactly.
    private fun identityChanged(before: Product, after: Product): Boolean =
        before.name?.trim() != after.name?.trim() ||
            before.brand?.trim() != after.brand?.trim() ||
            before.manufacturer?.trim() != after.manufacturer?.trim() ||
            before.variant?.trim() != after.variant?.trim() ||
            before.category?.trim() != after.category?.trim() ||
            before.unit?.trim() != after.unit?.trim() ||
            before.packageLabel?.trim() != after.packageLabel?.trim() ||
            before.unitDimension != after.unitDimension ||
            before.baseUnit?.trim() != after.baseUnit?.trim() ||
            before.conversionToBase != after.conversionToBase ||
            before.netContentValue != after.netContentValue ||
            before.netContentUnit?.trim() != after.netContentUnit?.trim()
}
