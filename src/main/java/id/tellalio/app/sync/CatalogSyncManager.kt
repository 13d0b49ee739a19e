/*
 * Uploads locally queued catalog contributions, store catalog changes and stocktake counts to the
 * cloud API, refreshes the cached store POS catalog and pushes a POS inventory snapshot.
 * requestSync checks the session, preferences and network, then takes the running flag so only one
 * pass runs on the executor at a time. A pass polls for a directive, works through each queue in a
 * fixed order, reports sync stats and purges synced rows. Each queue is read in batches, stamped
 * with a backoff deadline, submitted, then marked per item from the server's results. A network
 * callback registered at construction starts passes; shutdown unregisters it.
 */
package id.tellalio.app.sync

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import id.tellalio.app.BuildConfig
import id.tellalio.app.data.CatalogDatabase
import id.tellalio.app.data.CatalogSyncMutation
import id.tellalio.app.data.StocktakeCountMutation
import id.tellalio.app.data.StoreCatalogSyncMutation
import id.tellalio.app.lookup.CatalogApiClient
import id.tellalio.app.lookup.CloudResult
import id.tellalio.app.lookup.ContributionBatchOutcome
import id.tellalio.app.lookup.NetworkState
import id.tellalio.app.lookup.PosInventoryImportRow
import id.tellalio.app.lookup.ServerCatalogStatsOutcome
import id.tellalio.app.lookup.StocktakeCountBatchItemResult
import id.tellalio.app.lookup.StoreCatalogBatchItemResult
import id.tellalio.app.util.AppPreferences
import id.tellalio.app.util.AppSessionState
import java.util.concurrent.ExecutorService
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Every sync pass and every stats fetch runs on the given executor, not on the caller's thread.
 */
class CatalogSyncManager(
    context: Context,
    private val database: CatalogDatabase,
    private val executor: ExecutorService,
    private val networkState: NetworkState = NetworkState(context)
) {
    private val appContext = context.applicationContext
    /**
     * compareAndSet in requestSync sets this and the pass's finally block clears it, so a call
     * made during an active pass returns without queuing another.
     */
    private val running = AtomicBoolean(false)
    private val client = CatalogApiClient(appContext, BuildConfig.CATALOG_API_BASE_URL)
    private val preferences = AppPreferences(appContext)
    private val connectivity = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    /**
     * Both callbacks only call requestSync, so extra triggers from one network change are dropped
     * by the running flag and the other checks.
     */
    private val networkCallback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            requestSync()
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            // This fires on any capability change, but only a network reported as validated starts
            // a pass.
            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) requestSync()
        }
    }

    init {
        // Any exception from registration is swallowed, so construction still succeeds and passes
        // then start only from explicit calls.
        runCatching {
            connectivity.registerNetworkCallback(
                NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET).build(),
                networkCallback
            )
        }
    }

    fun requestSync() {
        // compareAndSet is checked last, so the flag is taken only after every other condition
        // passes; any earlier early return leaves it unset.
        if (!AppSessionState.isCompleted(appContext) || !preferences.autoSyncEnabled || preferences.restoreReviewRequired || !networkAllowed() || !running.compareAndSet(false, true)) return
        executor.execute {
            try {
                // Failed rows are rescheduled at once only when the poll returns a success with a
                // non-null sync request id. The same id, or null, is passed on to reportSyncState.
                val syncRequestId = (client.pollSyncDirective() as? CloudResult.Success)?.value
                if (syncRequestId != null) {
                    database.retryFailedSyncNow()
                    database.retryFailedStoreSyncNow()
                    database.retryFailedStocktakeNow()
                }
                // The report is sent after every queue has run, so its stats and last error
                // reflect this pass; purging follows the report.
                syncGlobalCatalog()
                syncStoreCatalog()
                syncStorePosCatalogCache()
                syncPosSnapshot()
                syncStocktakes()
                client.reportSyncState(database.cloudSyncStats(), database.latestCloudSyncError(), syncRequestId)
                purgeCompleted()
            } finally {
                // The flag is cleared even if a step throws. Each queue stops after
                // MAX_BATCHES_PER_RUN batches, so leftover ready work starts a new pass, which
                // rechecks every condition in requestSync.
                running.set(false)
                if (networkAllowed() && hasReadyWork()) requestSync()
            }
        }
    }

    fun fetchServerStats(callback: (ServerCatalogStatsOutcome) -> Unit) {
        // This is not guarded by the running flag, so it can overlap a sync pass, and the callback
        // runs on the executor thread.
        executor.execute { callback(client.fetchCatalogStats()) }
    }

    /**
     * If a pass is already running, the requestSync call here is dropped, but that pass's finally
     * block sees the reset rows as ready work and starts another pass.
     */
    fun retryFailedNow() {
        database.retryFailedSyncNow()
        database.retryFailedStoreSyncNow()
        database.retryFailedStocktakeNow()
        requestSync()
    }

    fun resumeAfterRestoreReview() {
        // The flag is cleared first because requestSync returns early while it is set.
        preferences.restoreReviewRequired = false
        requestSync()
    }

    fun shutdown() {
        // Unregistering a callback that was never registered throws IllegalArgumentException;
        // runCatching absorbs that case when registration in init failed.
        runCatching { connectivity.unregisterNetworkCallback(networkCallback) }
    }

    private fun syncGlobalCatalog() {
        // At most 4 batches of 25 go out per pass. A plain return leaves the whole function, while
        // the session and network are rechecked before each batch.
        repeat(MAX_BATCHES_PER_RUN) {
            if (!AppSessionState.isCompleted(appContext) || !networkAllowed()) return
            val batch = database.readySyncMutations(limit = GLOBAL_BATCH_SIZE)
            if (batch.isEmpty()) return
            // The deadline uses the highest attempt count in the batch plus one. For example, a
            // maximum attemptCount of 2 gives attempt 3, which is 120,000 ms ahead. The attempt is
            // recorded before the network call, so the deadline is stored even if submitting
            // throws.
            val nextRetryAt = nextRetry(batch.maxOfOrNull { it.attemptCount + 1 } ?: 1)
            database.markSyncAttempt(batch.map { it.id }, nextRetryAt)
            when (val outcome = client.submitContributions(batch)) {
                is ContributionBatchOutcome.Success -> applyGlobalSuccess(batch, outcome)
                is ContributionBatchOutcome.RetryableFailure -> {
                    // Each row gets the same backoff deadline and the queue stops for this pass
                    // instead of sending further batches.
                    batch.forEach { mutation ->
                        database.markSyncFailure(mutation.id, outcome.message, nextRetryAt, false)
                    }
                    return
                }
                is ContributionBatchOutcome.PermanentFailure -> {
                    // A permanent failure stores Long.MAX_VALUE as the next retry time together
                    // with the terminal flag.
                    batch.forEach { mutation -> database.markSyncFailure(mutation.id, outcome.message, Long.MAX_VALUE, true) }
                    return
                }
            }
        }
    }

    private fun syncStoreCatalog() {
        repeat(MAX_BATCHES_PER_RUN) {
            if (!AppSessionState.isCompleted(appContext) || !networkAllowed()) return
            val batch = database.readyStoreCatalogMutations(limit = STORE_BATCH_SIZE)
            if (batch.isEmpty()) return
            val nextRetryAt = nextRetry(batch.maxOfOrNull { it.attemptCount + 1 } ?: 1)
            database.markStoreSyncAttempt(batch.map { it.id }, nextRetryAt)
            when (val outcome = client.submitStoreCatalog(batch)) {
                is CloudResult.Success -> applyStoreSuccess(batch, outcome.value, nextRetryAt)
                is CloudResult.Failure -> {
                    // Retryable failures get the batch deadline. Other failures get Long.MAX_VALUE
                    // and the terminal flag, and the queue stops for this pass.
                    batch.forEach { mutation ->
                        database.markStoreSyncFailure(mutation.id, outcome.message, if (outcome.retryable) nextRetryAt else Long.MAX_VALUE, !outcome.retryable)
                    }
                    return
                }
            }
        }
    }

    private fun syncStorePosCatalogCache() {
        if (!AppSessionState.isCompleted(appContext) || !networkAllowed()) return
        // Without a cached store snapshot there is no store to compare, so the cache is left as it
        // is.
        val storeSnapshot = client.cachedStoreSnapshot() ?: return
        // When the store changes, the cache is cleared and the revision reset to -1. The next
        // metadata check then differs from the stored revision unless the server reports -1.
        if (preferences.posCatalogStoreUuid != storeSnapshot.storeUuid) {
            database.clearStorePosCatalogCache()
            preferences.posCatalogStoreUuid = storeSnapshot.storeUuid
            preferences.posCatalogRevision = -1L
        }
        val meta = client.fetchStorePosCatalogMeta()
        // The full catalog is fetched only when the revision changed. A failed metadata or catalog
        // fetch leaves the cache unchanged until a later pass, with no backoff.
        if (meta !is CloudResult.Success || meta.value.revision == preferences.posCatalogRevision) return
        val snapshot = client.fetchStorePosCatalog()
        if (snapshot is CloudResult.Success) {
            database.replaceStorePosCatalogCache(snapshot.value)
            // The revision is taken from the downloaded snapshot's own metadata, so the stored
            // revision always matches the cache contents.
            preferences.posCatalogRevision = snapshot.value.meta.revision
        }
    }

    private fun syncStocktakes() {
        repeat(MAX_BATCHES_PER_RUN) {
            if (!AppSessionState.isCompleted(appContext) || !networkAllowed()) return
            val pending = database.readyStocktakeCounts(limit = STOCKTAKE_BATCH_SIZE)
            if (pending.isEmpty()) return
            // Each batch only carries counts of the first pending session
            val sessionUuid = pending.first().sessionUuid
            // Counts of later sessions in the same read are left for later iterations or passes.
            val batch = pending.filter { it.sessionUuid == sessionUuid }.take(STOCKTAKE_BATCH_SIZE)
            val session = database.getStocktakeSession(sessionUuid)
            // return@repeat moves on to the next iteration and still uses up one of the 4 batch
            // slots, while plain return ends the function.
            if (session == null) {
                batch.forEach { database.markStocktakeFailure(it.id, "Sesi stok opname lokal tidak ditemukan.", Long.MAX_VALUE, true) }
                return@repeat
            }
            // The session is created on the server before every count batch, and the server's
            // version of the session replaces the local one. If creation fails, the counts get a
            // deadline without a recorded attempt, and this queue stops.
            when (val sessionResult = client.createStocktake(session)) {
                is CloudResult.Success -> database.upsertStocktakeSession(sessionResult.value)
                is CloudResult.Failure -> {
                    val nextRetryAt = nextRetry(batch.maxOfOrNull { it.attemptCount + 1 } ?: 1)
                    batch.forEach { database.markStocktakeFailure(it.id, sessionResult.message, if (sessionResult.retryable) nextRetryAt else Long.MAX_VALUE, !sessionResult.retryable) }
                    return
                }
            }
            val nextRetryAt = nextRetry(batch.maxOfOrNull { it.attemptCount + 1 } ?: 1)
            // The attempt is recorded only after the session call succeeds, so its deadline is
            // computed again here.
            database.markStocktakeAttempt(batch.map { it.id }, nextRetryAt)
            when (val outcome = client.submitStocktakeCounts(sessionUuid, batch)) {
                is CloudResult.Success -> applyStocktakeSuccess(batch, outcome.value, nextRetryAt)
                is CloudResult.Failure -> {
                    batch.forEach { mutation ->
                        database.markStocktakeFailure(mutation.id, outcome.message, if (outcome.retryable) nextRetryAt else Long.MAX_VALUE, !outcome.retryable)
                    }
                    return
                }
            }
        }
    }

    private fun syncPosSnapshot() {
        // This step runs only while a snapshot push is pending and due, on an allowed network.
        if (!preferences.posSnapshotSyncPending || !networkAllowed() || System.currentTimeMillis() < preferences.posSnapshotNextAttemptAt) return
        val snapshot = database.allPosInventorySnapshot()
        // An empty snapshot clears the pending flag without calling the server.
        if (snapshot.isEmpty()) {
            preferences.posSnapshotSyncPending = false
            preferences.posSnapshotNextAttemptAt = 0L
            return
        }
        // The whole snapshot goes in one request. On failure the next attempt is a fixed
        // BASE_RETRY_MS later, with no growth across failures.
        when (val outcome = client.importPosInventory(snapshot.map { PosInventoryImportRow(it.barcode, it.systemQuantity, it.itemCode, it.externalPosId, it.unit) })) {
            is CloudResult.Success -> {
                preferences.posSnapshotSyncPending = false
                preferences.posSnapshotNextAttemptAt = 0L
            }
            is CloudResult.Failure -> preferences.posSnapshotNextAttemptAt = System.currentTimeMillis() + BASE_RETRY_MS
        }
    }

    /**
     * Results are matched by clientMutationId, and with duplicate ids associateBy keeps the last
     * one. A mutation with no result is retried 30 s from now rather than at the batch deadline.
     */
    private fun applyGlobalSuccess(batch: List<CatalogSyncMutation>, outcome: ContributionBatchOutcome.Success) {
        val resultsByMutation = outcome.results.associateBy { it.clientMutationId }
        val now = System.currentTimeMillis()
        batch.forEach { mutation ->
            val result = resultsByMutation[mutation.clientMutationId]
            when {
                result == null -> database.markSyncFailure(mutation.id, "Layanan online belum mengembalikan status kontribusi.", now + BASE_RETRY_MS, false)
                result.ok -> database.markSyncSuccess(mutation.id, result.status, result.catalogVerificationStatus)
                else -> database.markSyncFailure(mutation.id, result.message ?: result.error ?: "Kontribusi belum dapat diterima layanan online.", Long.MAX_VALUE, true)
            }
        }
    }

    private fun applyStoreSuccess(
        batch: List<StoreCatalogSyncMutation>,
        results: List<StoreCatalogBatchItemResult>,
        failureNextRetryAt: Long
    ) {
        // A mutation missing from the results is retried at the batch's backoff deadline, while a
        // result that is not ok is terminal.
        val resultsByMutation = results.associateBy { it.clientMutationId }
        batch.forEach { mutation ->
            val result = resultsByMutation[mutation.clientMutationId]
            when {
                result == null -> database.markStoreSyncFailure(mutation.id, "Ruang toko belum mengembalikan status sinkronisasi.", failureNextRetryAt, false)
                result.ok -> database.markStoreSyncSuccess(mutation.id, result.status, result.storeProductId)
                else -> database.markStoreSyncFailure(mutation.id, result.message ?: "Perubahan katalog toko belum dapat diterima ruang toko.", Long.MAX_VALUE, true)
            }
        }
    }

    private fun applyStocktakeSuccess(
        batch: List<StocktakeCountMutation>,
        results: List<StocktakeCountBatchItemResult>,
        failureNextRetryAt: Long
    ) {
        // This follows the same matching rule as the store results: missing results get the batch
        // deadline and rejected results are terminal.
        val resultsByMutation = results.associateBy { it.clientMutationId }
        batch.forEach { mutation ->
            val result = resultsByMutation[mutation.clientMutationId]
            when {
                result == null -> database.markStocktakeFailure(mutation.id, "Ruang toko belum mengembalikan status hitungan stok.", failureNextRetryAt, false)
                result.ok -> database.markStocktakeSuccess(mutation.id, result.status)
                else -> database.markStocktakeFailure(mutation.id, result.message ?: "Hitungan stok belum dapat diterima ruang toko.", Long.MAX_VALUE, true)
            }
        }
    }

    private fun purgeCompleted() {
        database.purgeSyncedMutations()
        database.purgeSyncedStoreMutations()
        database.purgeSyncedStocktakeCounts()
    }

    /**
     * Each queue is probed with limit 1. Because && binds tighter than ||, the POS clause counts
     * only when the snapshot push is both pending and due.
     */
    private fun hasReadyWork(): Boolean = database.readySyncMutations(limit = 1).isNotEmpty() || database.readyStoreCatalogMutations(limit = 1).isNotEmpty() || database.readyStocktakeCounts(limit = 1).isNotEmpty() || preferences.posSnapshotSyncPending && System.currentTimeMillis() >= preferences.posSnapshotNextAttemptAt
    /**
     * With wifiOnlySync set, only a Wi-Fi connection counts as an allowed network.
     */
    private fun networkAllowed(): Boolean = if (preferences.wifiOnlySync) networkState.isWifiOnline() else networkState.isOnline()
    /**
     * Attempt 1 gives now + 30,000 ms and attempt 2 gives now + 60,000 ms. Attempt 7 or any higher
     * attempt gives now + 1,920,000 ms.
     */
    private fun nextRetry(attempt: Int): Long = System.currentTimeMillis() + backoffMs(attempt)
    // Exponential backoff: doubles per attempt up to 2^6, capped at MAX_RETRY_MS
    private fun backoffMs(attempt: Int): Long = minOf(BASE_RETRY_MS * (1L shl (attempt.coerceAtLeast(1) - 1).coerceAtMost(6)), MAX_RETRY_MS)

    companion object {
        // With MAX_BATCHES_PER_RUN of 4, one pass sends at most 100 global mutations, 160 store
        // mutations and 240 stocktake counts.
        private const val GLOBAL_BATCH_SIZE = 25
        private const val STORE_BATCH_SIZE = 40
        private const val STOCKTAKE_BATCH_SIZE = 60
        private const val MAX_BATCHES_PER_RUN = 4
        // This is both the backoff base and the fixed delay used for POS snapshot failures and
        // missing global results.
        private const val BASE_RETRY_MS = 30_000L
        private const val MAX_RETRY_MS = 60L * 60_000L
    }
}
