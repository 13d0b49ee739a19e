/*
 * Builds and owns the app's data layer: one long-lived io executor, plus a database, sync manager,
 * store repository, product lookup chain and catalog repository that can be torn down and rebuilt.
 * onCreate must create ioExecutor before initializeDataLayer, because the repositories receive it
 * and the offline provider is prepared on it. restoreLocalDatabase swaps in a restored database
 * file and evidence folder. It stops the sync and lookup work, moves the old files aside, rebuilds
 * the layer, and puts the old files back if any step throws.
 */
package id.tellalio.app

import android.app.Application
import android.content.Context
import id.tellalio.app.data.CatalogDatabase
import id.tellalio.app.data.CatalogRepository
import id.tellalio.app.data.StoreRepository
import id.tellalio.app.lookup.CatalogApiProvider
import id.tellalio.app.lookup.CloudResult
import id.tellalio.app.lookup.NetworkState
import id.tellalio.app.lookup.OfflineBarcodeCatalogProvider
import id.tellalio.app.lookup.OpenFoodFactsProvider
import id.tellalio.app.lookup.ProductLookupProvider
import id.tellalio.app.lookup.ProductLookupService
import id.tellalio.app.sync.CatalogSyncManager
import id.tellalio.app.util.AppLocaleManager
import id.tellalio.app.util.AppPreferences
import java.io.File
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

class TellaLioApp : Application() {
    /**
     * Created only in onCreate and never recreated by initializeDataLayer, so the same executor
     * outlives every restore.
     */
    lateinit var ioExecutor: ExecutorService
        private set
    /**
     * Recreated by each initializeDataLayer call, because a shut-down executor cannot accept tasks
     * again.
     */
    private lateinit var lookupExecutor: ExecutorService
    private lateinit var syncExecutor: ExecutorService
    lateinit var database: CatalogDatabase
        private set
    lateinit var repository: CatalogRepository
        private set
    lateinit var storeRepository: StoreRepository
        private set
    lateinit var syncManager: CatalogSyncManager
        private set
    private lateinit var offlineCatalogProvider: OfflineBarcodeCatalogProvider

    /**
     * Wrapping the base context here applies the chosen locale before any resource is read.
     */
    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(AppLocaleManager.wrap(base))
    }

    override fun onCreate() {
        super.onCreate()
        ioExecutor = Executors.newSingleThreadExecutor()
        initializeDataLayer()
        // Runs off the main thread. The legal acceptance is sent only while it is pending and the
        // stored policy is current, and the flag is cleared only on Success, so a failed attempt
        // stays pending for the next launch.
        lookupExecutor.execute {
            CatalogApiProvider(this).prepareSession()
            val preferences = AppPreferences(this)
            if (preferences.legalAcceptancePending && preferences.isLegalCurrent()) {
                storeRepository.acceptCurrentLegalPolicy { result ->
                    if (result is CloudResult.Success) preferences.legalAcceptancePending = false
                }
            }
            syncManager.requestSync()
        }
    }

    /**
     * Synchronized so two restores on this instance cannot interleave their file renames and layer
     * rebuilds.
     */
    @Synchronized
    fun restoreLocalDatabase(restoredDatabase: File, restoredEvidence: File?) {
        require(restoredDatabase.isFile) { "Database restore tidak ditemukan." }
        val databaseFile = getDatabasePath(CatalogDatabase.DB_NAME)
        // The copy is made beside the live database before anything is stopped, so a failed copy
        // leaves the running layer untouched, and the later swap is a rename within one directory.
        val restoreFile = File(databaseFile.parentFile, "tellalio.db.restore")
        val backupFile = File(databaseFile.parentFile, "tellalio.db.before-restore")
        // Leftovers from an earlier interrupted restore are removed first.
        restoreFile.delete()
        backupFile.delete()
        restoredDatabase.copyTo(restoreFile, overwrite = true)
        var databaseFileMoved = false
        try {
            // Sync and lookup work is stopped, and tasks already running are awaited, before the
            // database closes so no task writes to it mid-swap. Both executors are recreated by
            // initializeDataLayer. No io task runs meanwhile, as the app restores on ioExecutor.
            syncManager.shutdown()
            syncExecutor.shutdownNow()
            lookupExecutor.shutdownNow()
            syncExecutor.awaitTermination(1, TimeUnit.MINUTES)
            lookupExecutor.awaitTermination(1, TimeUnit.MINUTES)
            offlineCatalogProvider.close()
            database.checkpoint()
            database.close()
            // The side files of the closed database are deleted so the restored file is not opened
            // together with the old database's journal.
            File("${databaseFile.path}-wal").delete()
            File("${databaseFile.path}-shm").delete()
            // A missing database is allowed; databaseFileMoved records whether there is a backup
            // to put back on failure.
            if (databaseFile.exists()) {
                check(databaseFile.renameTo(backupFile)) { "Database lama tidak dapat diamankan." }
                databaseFileMoved = true
            }
            check(restoreFile.renameTo(databaseFile)) { "Database restore tidak dapat dipasang." }
            // Evidence is restored after the database is in place, so a failure here also rolls
            // the database back.
            restoreEvidence(restoredEvidence)
            backupFile.delete()
        } catch (error: Throwable) {
            // Put the previous database back and reopen the data layer before rethrowing.
            if (databaseFileMoved) {
                databaseFile.delete()
                if (backupFile.exists()) backupFile.renameTo(databaseFile)
            }
            restoreFile.delete()
            // runCatching because the failure may have happened before or after the close, and the
            // rebuild must not hide the original error that is rethrown.
            runCatching { database.close() }
            runCatching { initializeDataLayer() }
            throw error
        }
        initializeDataLayer()
        // When the restored database already holds local POS inventory rows, the pending snapshot
        // sync and its retry time are cleared.
        if (database.localPosInventoryStats().rows > 0) {
            val preferences = AppPreferences(this)
            preferences.posSnapshotSyncPending = false
            preferences.posSnapshotNextAttemptAt = 0L
        }
    }

    private fun initializeDataLayer() {
        // The sync manager is built before the repositories because both receive its requestSync.
        // The providers are handed to the lookup service in list order, offline catalog first.
        lookupExecutor = Executors.newFixedThreadPool(2)
        syncExecutor = Executors.newSingleThreadExecutor()
        database = CatalogDatabase(this)
        val networkState = NetworkState(this)
        syncManager = CatalogSyncManager(this, database, syncExecutor, networkState)
        storeRepository = StoreRepository(this, database, ioExecutor, syncManager::requestSync)
        offlineCatalogProvider = OfflineBarcodeCatalogProvider(this)
        val apiProvider = CatalogApiProvider(this)
        val providers = listOf<ProductLookupProvider>(
            offlineCatalogProvider,
            apiProvider,
            OpenFoodFactsProvider(),
        )
        val lookupService = ProductLookupService(database, providers, networkState::isOnline)
        repository = CatalogRepository(
            database,
            lookupService,
            ioExecutor,
            lookupExecutor,
            syncManager::requestSync,
        )
        // Preparing on the io executor keeps this work off the calling thread.
        ioExecutor.execute { offlineCatalogProvider.prepare() }
    }

    /**
     * A null folder yields an empty evidence directory. The old folder is renamed aside first; on
     * failure the partial copy is deleted and the old folder renamed back.
     */
    private fun restoreEvidence(restoredEvidence: File?) {
        check(restoredEvidence == null || restoredEvidence.isDirectory) {
            "Folder foto bukti restore tidak valid."
        }
        val directory = File(filesDir, "evidence")
        val backupDirectory = File(filesDir, "evidence.before-restore")
        backupDirectory.deleteRecursively()
        if (directory.exists()) {
            check(directory.renameTo(backupDirectory)) { "Foto bukti lama tidak dapat diamankan." }
        }
        try {
            if (restoredEvidence != null) {
                restoredEvidence.copyRecursively(directory, overwrite = true)
            } else {
                directory.mkdirs()
            }
            backupDirectory.deleteRecursively()
        } catch (error: Throwable) {
            directory.deleteRecursively()
            if (backupDirectory.exists()) backupDirectory.renameTo(directory)
            throw error
        }
    }

    /**
     * The executors are only told to shut down here; no termination is awaited.
     */
    override fun onTerminate() {
        offlineCatalogProvider.close()
        syncManager.shutdown()
        ioExecutor.shutdown()
        lookupExecutor.shutdown()
        syncExecutor.shutdown()
        super.onTerminate()
    }
}
