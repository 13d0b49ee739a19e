/*
 * StoreRepository sits between the screens and three back ends: the cloud API client, the local
 * CatalogDatabase and AppPreferences. Every network or database call runs on the supplied
 * executor, and callbacks are invoked on that executor's thread rather than the caller's. Most
 * methods pass straight through to the client via async. Store switching, store resets and the two
 * POS imports also clear or rebuild local state. The POS catalog cache is tied to a store UUID and
 * a revision number kept in preferences, and refreshPosCatalogCacheIfChanged downloads a new copy
 * only when that pair no longer matches the server.
 */
package id.tellalio.app.data

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import id.tellalio.app.BuildConfig
import id.tellalio.app.lookup.AccountSession
import id.tellalio.app.lookup.AppUpdateInfo
import id.tellalio.app.lookup.CatalogApiClient
import id.tellalio.app.lookup.CloudResult
import id.tellalio.app.lookup.GoogleAuthConfig
import id.tellalio.app.lookup.PosInventoryImportRow
import id.tellalio.app.lookup.PosInventoryImportStats
import id.tellalio.app.lookup.StocktakeSummary
import id.tellalio.app.lookup.StoreJoinCode
import id.tellalio.app.scan.GlobalBarcodeEligibility
import id.tellalio.app.util.AppPreferences
import java.io.File
import java.util.concurrent.ExecutorService

/**
 * The executor is the only place work runs, so several calls queued on it run in whatever order it
 * schedules them. onGlobalContributionQueued is invoked at most once per POS catalog import, and
 * only when at least one contribution row was queued.
 */
class StoreRepository(
    context: Context,
    private val db: CatalogDatabase,
    private val io: ExecutorService,
    private val onGlobalContributionQueued: () -> Unit = {}
) {
    // The application context is held instead of the passed one, so the repository does not retain
    // a shorter-lived Context such as an Activity.
    private val appContext = context.applicationContext
    // The client is built against the base URL compiled into BuildConfig. It also holds the cached
    // store snapshot that cachedStore and the refresh logic read.
    private val client = CatalogApiClient(appContext, BuildConfig.CATALOG_API_BASE_URL)
    private val preferences = AppPreferences(appContext)

    // Runs synchronously on the caller's thread; unlike most methods here it does not go through
    // the executor.
    fun cachedStore(): StoreSnapshot? = client.cachedStoreSnapshot()
    fun checkForAppUpdate(callback: (CloudResult<AppUpdateInfo?>) -> Unit) = async(callback) { client.fetchAppUpdate() }

    fun googleAuthConfig(callback: (CloudResult<GoogleAuthConfig>) -> Unit) = async(callback) { client.googleAuthConfig() }
    fun loginGoogle(idToken: String, callback: (CloudResult<AccountSession>) -> Unit) = async(callback) { client.loginGoogle(idToken) }
    fun linkGoogle(idToken: String, password: String, callback: (CloudResult<AccountSession>) -> Unit) = async(callback) { client.linkGoogle(idToken, password) }
    fun registerAccount(displayName: String, email: String, password: String, callback: (CloudResult<AccountSession>) -> Unit) = async(callback) { client.registerAccount(displayName, email, password) }
    fun loginAccount(email: String, password: String, callback: (CloudResult<AccountSession>) -> Unit) = async(callback) { client.loginAccount(email, password) }
    fun verifyAccountEmail(code: String, callback: (CloudResult<AccountSession>) -> Unit) = async(callback) { client.verifyAccountEmail(code) }
    fun resendAccountVerification(callback: (CloudResult<Unit>) -> Unit) = async(callback) { client.resendAccountVerification() }
    fun requestPasswordReset(email: String, callback: (CloudResult<Unit>) -> Unit) = async(callback) { client.requestPasswordReset(email) }
    fun resetPassword(email: String, code: String, password: String, callback: (CloudResult<Unit>) -> Unit) = async(callback) { client.resetPassword(email, code, password) }
    fun currentAccount(callback: (CloudResult<AccountSession?>) -> Unit) = async(callback) { client.currentAccount() }
    fun acceptCurrentLegalPolicy(callback: (CloudResult<Unit>) -> Unit) = async(callback) { client.acceptCurrentLegalPolicy() }
    fun logoutAccount(callback: (CloudResult<Unit>) -> Unit) = async(callback) { client.logoutAccount() }
    fun deletePersonalAccount(confirmation: String, password: String, deleteOwnedStore: Boolean, storeNameConfirmation: String, googleIdToken: String? = null, callback: (CloudResult<Unit>) -> Unit) = async(callback) { client.deletePersonalAccount(confirmation, password, deleteOwnedStore, storeNameConfirmation, googleIdToken) }
    // Local operational data is wiped only after the server confirms the reset, so a failed or
    // rejected reset leaves the phone's data untouched.
    fun resetStoreData(storeNameConfirmation: String, password: String, googleIdToken: String? = null, callback: (CloudResult<StoreSnapshot>) -> Unit) = io.execute {
        val result = client.resetStoreData(storeNameConfirmation, password, googleIdToken)
        if (result is CloudResult.Success) {
            // Clearing happens before the callback, so the caller already sees an empty local
            // state when it handles the success.
            clearOperationalData()
            callback(result)
        } else callback(result)
    }

    // Runs synchronously on the caller's thread and makes no server call.
    fun clearLocalAccountSession() = client.clearLocalAccountSession()
    // On success the POS catalog cache is rebound to the new store with revision -1. Every local
    // product with a non-blank name is then queued for the new store's catalog.
    fun selectAccountStore(storeId: Long, callback: (CloudResult<StoreSnapshot>) -> Unit) = io.execute {
        val result = client.selectAccountStore(storeId)
        if (result is CloudResult.Success) {
            resetPosCatalogStoreCache(result.value)
            db.allProducts().filter { !it.name.isNullOrBlank() }.forEach(db::enqueueStoreCatalogProduct)
        }
        // The callback fires before the catalog download, so the caller is not kept waiting on it.
        // The forced refresh then ignores any revision match.
        callback(result)
        if (result is CloudResult.Success) refreshPosCatalogCacheIfChanged(force = true)
    }

    // The snapshot is read before fetching, so the comparison uses the state held before this
    // call.
    fun refreshStore(callback: (CloudResult<StoreSnapshot>) -> Unit) = io.execute {
        val previous = client.cachedStoreSnapshot()
        val result = client.fetchStore()
        // Local data is wiped only when the store id is unchanged and dataGeneration rose, for
        // example from 3 to 4. A first fetch with no previous snapshot, or a different store id,
        // leaves local data alone.
        if (
            result is CloudResult.Success &&
            previous != null &&
            result.value.storeId == previous.storeId &&
            result.value.dataGeneration > previous.dataGeneration
        ) clearOperationalData()
        // Clears the POS catalog cache only if the fetched store's UUID differs from the one the
        // cache was built for.
        if (result is CloudResult.Success) alignPosCatalogStore(result.value)
        callback(result)
        // This refresh is not forced, so nothing is downloaded when the server's catalog revision
        // equals the stored one.
        if (result is CloudResult.Success) refreshPosCatalogCacheIfChanged()
    }
    fun renameStore(name: String, callback: (CloudResult<StoreSnapshot>) -> Unit) = async(callback) { client.renameStore(name) }
    fun uploadStoreAvatar(bytes: ByteArray, callback: (CloudResult<StoreSnapshot>) -> Unit) = async(callback) { client.uploadStoreAvatar(bytes) }
    fun removeStoreAvatar(callback: (CloudResult<StoreSnapshot>) -> Unit) = async(callback) { client.removeStoreAvatar() }
    fun fetchStoreAvatar(callback: (CloudResult<Pair<Long, ByteArray?>>) -> Unit) =
        async(callback) { client.fetchStoreAvatar() }

    // When no role is passed, the join code is requested for the "staff" role.
    fun createJoinCode(role: String = "staff", callback: (CloudResult<StoreJoinCode>) -> Unit) = async(callback) { client.createStoreJoinCode(role) }
    // Mirrors selectAccountStore: rebinds the catalog cache, queues named products, reports back,
    // then forces a catalog refresh.
    fun joinStore(code: String, callback: (CloudResult<StoreSnapshot>) -> Unit) = io.execute {
        val result = client.joinStore(code)
        if (result is CloudResult.Success) {
            resetPosCatalogStoreCache(result.value)
            db.allProducts().filter { !it.name.isNullOrBlank() }.forEach(db::enqueueStoreCatalogProduct)
        }
        callback(result)
        if (result is CloudResult.Success) refreshPosCatalogCacheIfChanged(force = true)
    }
    fun devices(callback: (CloudResult<List<StoreDevice>>) -> Unit) = async(callback) { client.fetchStoreDevices() }
    fun revokeDevice(installationId: Long, callback: (CloudResult<Unit>) -> Unit) = async(callback) { client.revokeStoreDevice(installationId) }
    // The POS catalog cache is refreshed first, on the same executor thread. Only then is the
    // store catalog fetched and passed to the callback.
    fun fetchStoreCatalog(callback: (CloudResult<List<StoreCatalogRemoteItem>>) -> Unit) = io.execute {
        refreshPosCatalogCacheIfChanged()
        callback(client.fetchStoreCatalog())
    }

    // Local-first import: the snapshot is saved on the phone, reported, and then pushed to the
    // cloud if the network is validated. The callback can therefore fire once when offline and
    // twice when online.
    fun importPosInventory(
        items: List<PosInventoryImportRow>,
        fileName: String = "CSV",
        callback: (CloudResult<PosInventoryLocalFirstImport>) -> Unit
    ) = io.execute {
        // Network state is sampled once, before the local write, and drives both the pending flag
        // and whether a cloud push is tried.
        val networkReady = hasValidatedNetwork()
        // The snapshot replacement and the preference updates share one runCatching, so a database
        // error aborts the import before anything is sent to the cloud.
        val local = runCatching {
            db.replacePosInventorySnapshot(
                items.map {
                    PosInventorySnapshotRow(
                        barcode = it.barcode,
                        systemQuantity = it.systemQuantity,
                        itemCode = it.itemCode,
                        externalPosId = it.externalPosId,
                        unit = it.unit
                    )
                }
            )
            // The pending flag starts as the network state. A cloud success clears it, while a
            // cloud failure leaves it set and schedules the next attempt.
            preferences.posSnapshotSyncPending = networkReady
            preferences.posSnapshotNextAttemptAt = 0L
            preferences.lastStockImportFileName = fileName
            preferences.lastStockImportAt = System.currentTimeMillis()
            db.localPosInventoryStats()
        }
        // Invokes the callback with a non-retryable failure and then returns from the executor
        // task, so no cloud call follows.
        local.onFailure { error ->
            return@execute callback(
                CloudResult.Failure(
                    "Snapshot stok POS gagal disimpan di HP: ${error.message ?: "kesalahan database"}",
                    retryable = false
                )
            )
        }
        // The failure case has already returned above, so getOrThrow only unwraps the stats here.
        val stats = local.getOrThrow()
        val localStats = PosInventoryImportStats(
            rows = stats.rows,
            matched = stats.matched,
            lastImportedAt = stats.lastImportedAt?.toString()
        )
        // The first callback reports local success with syncAttempted false, before any network
        // call.
        callback(
            CloudResult.Success(
                PosInventoryLocalFirstImport(
                    totalRows = items.size,
                    localStats = localStats,
                    syncAttempted = false,
                    cloudSynced = false
                )
            )
        )
        // When offline, the first callback is the only one.
        if (!networkReady) return@execute
        when (val remote = client.importPosInventory(items)) {
            is CloudResult.Success -> {
                preferences.posSnapshotSyncPending = false
                preferences.posSnapshotNextAttemptAt = 0L
                callback(
                    CloudResult.Success(
                        PosInventoryLocalFirstImport(
                            totalRows = items.size,
                            localStats = localStats,
                            syncAttempted = true,
                            cloudSynced = true,
                            cloudStats = remote.value.stats
                        )
                    )
                )
            }
            is CloudResult.Failure -> {
                // Retry the cloud sync after a short back-off.
                preferences.posSnapshotNextAttemptAt = System.currentTimeMillis() + 30_000L
                // A cloud failure is still delivered as Success, because the local snapshot
                // stands; cloudSynced is false and the server message is attached. A failure at
                // time T sets the next attempt to T plus 30000 ms.
                callback(
                    CloudResult.Success(
                        PosInventoryLocalFirstImport(
                            totalRows = items.size,
                            localStats = localStats,
                            syncAttempted = true,
                            cloudSynced = false,
                            cloudError = remote.message
                        )
                    )
                )
            }
        }
    }

    // Local-first catalog import. The file is stored in the database, global barcode contributions
    // are queued when online, and the catalog is then published to the store. Unlike
    // importPosInventory, the callback fires exactly once.
    fun importPosCatalog(
        fileName: String,
        sourceLabel: String,
        items: List<PosCatalogImportRow>,
        callback: (CloudResult<PosCatalogLocalFirstImport>) -> Unit
    ) = io.execute {
        // Sampled once, before the local import, and used for both the contribution queueing and
        // the publish step.
        val networkReady = hasValidatedNetwork()
        val local = runCatching { db.importPosCatalog(fileName, sourceLabel, items) }
        local.onFailure { error ->
            return@execute callback(
                CloudResult.Failure(
                    "Katalog POS gagal disimpan: ${error.message ?: "kesalahan database"}",
                    retryable = false
                )
            )
        }
        val summary = local.getOrThrow()
        if (networkReady) {
            // Rows are skipped when canonicalGtin returns null or the name is blank; each
            // remaining row keeps its canonical barcode.
            val contributions = items.mapNotNull { item ->
                val barcode = GlobalBarcodeEligibility.canonicalGtin(item.barcode)
                if (barcode == null || item.name.isNullOrBlank()) return@mapNotNull null
                PosInventoryImportRow(
                    barcode = barcode,
                    systemQuantity = 0.0,
                    itemCode = item.itemCode,
                    externalPosId = item.externalPosId,
                    unit = item.unit,
                    name = item.name,
                    brand = item.brand,
                    manufacturer = item.manufacturer,
                    category = item.category
                )
            }
            contributions.forEach(db::enqueuePosImportContribution)
            if (contributions.isNotEmpty()) {
                // Fires once per import, not once per row.
                onGlobalContributionQueued()
            }
        }
        // Offline imports end here with a single local-only result.
        if (!networkReady) {
            return@execute callback(
                CloudResult.Success(
                    PosCatalogLocalFirstImport(
                        summary = summary,
                        syncAttempted = false,
                        cloudSynced = false
                    )
                )
            )
        }
        when (val remote = client.publishStorePosCatalog(summary, items)) {
            is CloudResult.Success -> {
                // Storing the server's revision means the next non-forced refresh sees a match and
                // skips downloading the catalog this device just published.
                preferences.posCatalogRevision = remote.value.revision
                callback(
                    CloudResult.Success(
                        PosCatalogLocalFirstImport(
                            summary = summary,
                            syncAttempted = true,
                            cloudSynced = true
                        )
                    )
                )
            }
            is CloudResult.Failure -> callback(
                CloudResult.Success(
                    PosCatalogLocalFirstImport(
                        summary = summary,
                        syncAttempted = true,
                        cloudSynced = false,
                        cloudError = remote.message
                    )
                )
            )
        }
    }

    fun latestPosCatalogImport(callback: (PosCatalogImportSummary?) -> Unit) = io.execute {
        callback(db.latestPosCatalogImport())
    }

    // Deletes the newest catalog import, removing it from the server first when online so that
    // local data survives a server refusal. When offline, only the local copy is deleted.
    fun deleteLatestPosCatalogImport(
        callback: (CloudResult<PosCatalogImportSummary>) -> Unit
    ) = io.execute {
        val latest = db.latestPosCatalogImport()
        if (latest == null) {
            callback(
                CloudResult.Failure(
                    "Belum ada hasil impor katalog yang dapat dihapus.",
                    retryable = false
                )
            )
            return@execute
        }
        if (hasValidatedNetwork()) {
            when (val remote = client.deleteStorePosCatalogImport(latest.sessionUuid)) {
                is CloudResult.Success -> preferences.posCatalogRevision = -1L
                is CloudResult.Failure -> {
                    // A not-found code means the server no longer holds the import, so that case
                    // is treated like success and the local delete continues.
                    if (remote.code != "pos_catalog_import_not_found") {
                        callback(
                            CloudResult.Failure(
                                "Data belum dihapus karena ruang toko belum dapat diperbarui: ${remote.message}",
                                remote.retryable,
                                remote.code
                            )
                        )
                        return@execute
                    }
                    preferences.posCatalogRevision = -1L
                }
            }
        }
        // An exception and a null result both end as the same non-retryable failure.
        val deleted = runCatching { db.deleteLatestPosCatalogImport() }.getOrNull()
            ?: return@execute callback(
                CloudResult.Failure("Data pembanding lokal gagal dihapus.", retryable = false)
            )
        // The network is checked again here, so it can differ from the check made before the
        // server delete. When online, the cache is emptied and rebuilt from the server.
        if (hasValidatedNetwork()) {
            db.clearStorePosCatalogCache()
            refreshPosCatalogCacheIfChanged(force = true)
        }
        callback(CloudResult.Success(deleted))
    }

    // The local snapshot and its preference fields are cleared together. The cloud copy is cleared
    // only when online, and the callback reports success whatever that server call returns.
    fun deletePosInventory(callback: (CloudResult<Unit>) -> Unit) = io.execute {
        runCatching {
            db.clearPosInventorySnapshot()
            preferences.posSnapshotSyncPending = false
            preferences.posSnapshotNextAttemptAt = 0L
            preferences.lastStockImportFileName = ""
            preferences.lastStockImportAt = 0L
        }.onSuccess {
            if (hasValidatedNetwork()) client.clearPosInventory()
            callback(CloudResult.Success(Unit))
        }.onFailure { error ->
            callback(CloudResult.Failure("Data stok gagal dihapus: ${error.message.orEmpty()}", retryable = false))
        }
    }

    // Runs a database query synchronously on the caller's thread.
    fun activePosCatalogBarcodes(): Set<String> = db.activePosCatalogBarcodes()
    fun lastStockImportMetadata(): Pair<String, Long> = preferences.lastStockImportFileName to preferences.lastStockImportAt

    // Local stats are preferred whenever the snapshot has at least one row. With zero rows, the
    // cloud is asked only if the network is validated; otherwise a failure is returned.
    fun posInventoryStats(callback: (CloudResult<PosInventoryImportStats>) -> Unit) = io.execute {
        val local = db.localPosInventoryStats()
        if (local.rows > 0) {
            callback(
                CloudResult.Success(
                    PosInventoryImportStats(
                        rows = local.rows,
                        matched = local.matched,
                        lastImportedAt = local.lastImportedAt?.toString()
                    )
                )
            )
        } else if (!hasValidatedNetwork()) {
            callback(
                CloudResult.Failure(
                    "Belum ada snapshot POS lokal dan perangkat sedang offline."
                )
            )
        } else {
            callback(client.fetchPosInventoryStats())
        }
    }

    // Runs synchronously on the caller's thread. A null status is passed through to the database
    // unchanged.
    fun localStocktakes(status: String? = null): List<StocktakeSession> = db.listStocktakeSessions(status)

    // The session is created locally first and stays there even if the server call fails. On
    // success the server's version overwrites the local row.
    fun createStocktake(name: String, callback: (CloudResult<StocktakeSession>) -> Unit) = io.execute {
        val local = db.createStocktakeSession(name)
        when (val remote = client.createStocktake(local)) {
            is CloudResult.Success -> {
                db.upsertStocktakeSession(remote.value)
                callback(remote)
            }
            is CloudResult.Failure -> callback(remote)
        }
    }

    // Sends an existing session through the same createStocktake call and stores the server's
    // returned version locally.
    fun publishStocktake(session: StocktakeSession, callback: (CloudResult<StocktakeSession>) -> Unit) = io.execute {
        when (val remote = client.createStocktake(session)) {
            is CloudResult.Success -> {
                db.upsertStocktakeSession(remote.value)
                callback(remote)
            }
            is CloudResult.Failure -> callback(remote)
        }
    }

    // Server sessions are merged into the database, and the callback receives the full local list.
    // That list can include sessions the server did not return.
    fun refreshStocktakes(callback: (CloudResult<List<StocktakeSession>>) -> Unit) = io.execute {
        when (val remote = client.fetchStocktakeSessions("all")) {
            is CloudResult.Success -> {
                remote.value.forEach(db::upsertStocktakeSession)
                callback(CloudResult.Success(db.listStocktakeSessions()))
            }
            is CloudResult.Failure -> callback(remote)
        }
    }

    fun stocktakeSummary(sessionUuid: String, callback: (CloudResult<StocktakeSummary>) -> Unit) = async(callback) {
        client.fetchStocktakeSummary(sessionUuid)
    }

    // The local row changes only after the server confirms the close.
    fun closeStocktake(sessionUuid: String, callback: (CloudResult<StocktakeSession>) -> Unit) = io.execute {
        when (val result = client.closeStocktake(sessionUuid)) {
            is CloudResult.Success -> {
                db.upsertStocktakeSession(result.value)
                callback(result)
            }
            is CloudResult.Failure -> callback(result)
        }
    }

    // The local row changes only after the server confirms the reopen.
    fun reopenStocktake(sessionUuid: String, callback: (CloudResult<StocktakeSession>) -> Unit) = io.execute {
        when (val result = client.reopenStocktake(sessionUuid)) {
            is CloudResult.Success -> {
                db.upsertStocktakeSession(result.value)
                callback(result)
            }
            is CloudResult.Failure -> callback(result)
        }
    }

    // Runs synchronously on the caller's thread against the local database only.
    fun localStocktakeSummary(sessionUuid: String): List<StocktakeLocalLine> = db.localStocktakeSummary(sessionUuid)

    // Returns true only when the active network reports both internet capability and validation. A
    // missing service, network or capability set yields false.
    private fun hasValidatedNetwork(): Boolean {
        val manager = appContext.getSystemService(ConnectivityManager::class.java) ?: return false
        val network = manager.activeNetwork ?: return false
        val capabilities = manager.getNetworkCapabilities(network) ?: return false
        return capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
    }

    // The recorded store UUID guards the cache, so a different store wipes it before any
    // comparison of revisions.
    private fun alignPosCatalogStore(store: StoreSnapshot) {
        if (preferences.posCatalogStoreUuid != store.storeUuid) resetPosCatalogStoreCache(store)
    }

    // Setting the revision to -1 makes the next refresh download the catalog unless the server
    // also reports -1.
    private fun resetPosCatalogStoreCache(store: StoreSnapshot) {
        db.clearStorePosCatalogCache()
        preferences.posCatalogStoreUuid = store.storeUuid
        preferences.posCatalogRevision = -1L
    }

    // Fails silently: being offline, having no cached store, or a failed meta or catalog call all
    // leave the cache as it is. The store is aligned before the meta check, so a store change
    // wipes the cache before anything is compared.
    private fun refreshPosCatalogCacheIfChanged(force: Boolean = false) {
        if (!hasValidatedNetwork()) return
        val store = client.cachedStoreSnapshot() ?: return
        alignPosCatalogStore(store)
        val meta = client.fetchStorePosCatalogMeta() as? CloudResult.Success ?: return
        // When not forced, a server revision of 7 against a stored 7 stops here. A stored 6 goes
        // on to the full download.
        if (!force && meta.value.revision == preferences.posCatalogRevision) return
        val snapshot = client.fetchStorePosCatalog() as? CloudResult.Success ?: return
        db.replaceStorePosCatalogCache(snapshot.value)
        // The revision is taken from the downloaded snapshot, not from the earlier meta call, so
        // it matches the data actually stored.
        preferences.posCatalogRevision = snapshot.value.meta.revision
    }





    // Resets the database's operational data and the import preferences, and sets the catalog
    // revision to -1. It also deletes the plain files in the evidence folder; subfolders are left,
    // and a missing folder makes listFiles null, so nothing is deleted.
    private fun clearOperationalData() {
        db.resetStoreOperationalData()
        preferences.posSnapshotSyncPending = false
        preferences.posSnapshotNextAttemptAt = 0L
        preferences.lastStockImportFileName = ""
        preferences.lastStockImportAt = 0L
        preferences.posCatalogRevision = -1L
        preferences.restoreReviewRequired = false
        File(appContext.filesDir, "evidence").listFiles()?.forEach { if (it.isFile) it.delete() }
    }

    // Runs the block on the executor and passes its result to the callback on that same thread.
    private fun <T> async(callback: (CloudResult<T>) -> Unit, block: () -> CloudResult<T>) {
        io.execute { callback(block()) }
    }
}
