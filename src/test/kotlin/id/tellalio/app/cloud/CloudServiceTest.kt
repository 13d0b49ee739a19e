package id.tellalio.app.cloud

import id.tellalio.app.app
import id.tellalio.app.await
import id.tellalio.app.awaitBackgroundWork
import id.tellalio.app.goOnline
import id.tellalio.app.ok
import id.tellalio.app.registerOwner
import id.tellalio.app.data.CatalogRepository.QuickCaptureResolution
import id.tellalio.app.lookup.CatalogInstallationStore
import id.tellalio.app.lookup.CloudResult
import id.tellalio.app.lookup.LookupResult
import id.tellalio.app.util.AppPreferences
import id.tellalio.app.util.AppSessionState
import id.tellalio.stub.CloudStandIn
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.UUID
import kotlin.random.Random

/** The app's cloud jobs against the cloud stand-in (stubs/server), through the app's own repositories. */
@RunWith(RobolectricTestRunner::class)
class CloudServiceTest {
    /**
     * A getter, so each use reads app.storeRepository afresh instead of keeping one instance.
     */
    private val repo get() = app.storeRepository

    @Before
    fun onlineWithTermsAccepted() {
        goOnline()
        AppPreferences(app).legalAcceptedBundleVersion = AppPreferences.LEGAL_BUNDLE_VERSION
    }

    /**
     * The cast throws when the call succeeds, so an unexpected success fails the test.
     */
    private fun <T> failure(start: ((CloudResult<T>) -> Unit) -> Unit) = await(start = start) as CloudResult.Failure

    private fun newEmail() = "pemilik-${UUID.randomUUID()}@contoh.id"

    /** Swaps this app's installation (id, secret, token, cached store) with the one kept in `stash`; none there = a new one. */
    private fun switchInstallation(stash: File) {
        // Three renames through a temporary name exchange the two directories. Calling this twice
        // with the same stash switches back. When the stash does not exist yet, the app is left
        // with no installation files and the old ones end up in the stash.
        val current = File(app.noBackupFilesDir, "catalog_api")
        val swap = File(app.cacheDir, "installation-swap")
        current.renameTo(swap)
        stash.renameTo(current)
        swap.renameTo(stash)
    }

    /** A valid EAN-13 no test has used yet. */
    private fun freshGtin(): String {
        // "899" plus nine random digits gives the twelve digits before the check digit.
        val body = "899" + (1..9).joinToString("") { Random.nextInt(10).toString() }
        // Weights run 3,1,3,… from the rightmost body digit. A sum of 57 gives a check digit of
        // (10 − 7) % 10 = 3, and a sum of 60 gives 0.
        val sum = body.reversed().mapIndexed { i, c -> (c - '0') * if (i % 2 == 0) 3 else 1 }.sum()
        return body + (10 - sum % 10) % 10
    }

    /**
     * Only the final resolutions are accepted. Any other values the callback gets first are
     * ignored while the wait goes on.
     */
    private fun quickCapture(barcode: String) = await<QuickCaptureResolution>(
        accept = { it is QuickCaptureResolution.Enriched || it is QuickCaptureResolution.NeedsIdentification }
    ) { app.repository.quickCapture(barcode, it) }

    private fun syncUntil(done: () -> Boolean) {
        // Needs a cached store (the !! throws otherwise), so this is called only after registering
        // or joining.
        AppSessionState.markCompleted(app, repo.cachedStore()!!.currentDeviceRole, false)
        // Up to 200 rounds, 50 ms apart. Once done holds, the queued I/O and sync work is drained,
        // so no pass is still running when the test switches installations.
        repeat(200) {
            app.syncManager.requestSync()
            if (done()) return awaitBackgroundWork()
            Thread.sleep(50)
        }
        throw AssertionError("sync did not finish: ${app.database.cloudSyncStats()}")
    }

    @Test
    fun ownerRegistersVerifiesTheMailedCodeAndGetsTheStore() {
        val email = newEmail()
        val session = ok { repo.registerAccount("Sari", email, PASSWORD, it) }
        assertFalse(session.account.emailVerified)
        assertEquals("account_email_exists", failure { repo.registerAccount("Sari", email, PASSWORD, it) }.code)
        assertEquals("email_verification_required", failure { repo.refreshStore(it) }.code)
        val code = CloudStandIn.mailCode(email)!!
        // Adds one with wraparound and pads to six digits, so the code always differs: "123456"
        // becomes "123457" and "999999" becomes "000000".
        val wrong = "%06d".format((code.toInt() + 1) % 1_000_000)
        assertEquals("verification_code_invalid", failure { repo.verifyAccountEmail(wrong, it) }.code)
        assertTrue(ok { repo.verifyAccountEmail(code, it) }.account.emailVerified)
        ok { repo.renameStore("Toko Sari", it) }
        val store = ok { repo.refreshStore(it) }
        assertEquals("Toko Sari" to "owner", store.name to store.currentDeviceRole)
        assertEquals(store, repo.cachedStore())
    }

    @Test
    fun secondInstallationLogsInAndSelectsTheOwnersStore() {
        val email = registerOwner(PASSWORD)
        val storeId = repo.cachedStore()!!.storeId
        // The first installation goes into the stash, and this device starts without one, as a
        // second phone would.
        switchInstallation(File(app.cacheDir, "first-installation"))
        assertEquals("account_login_failed", failure { repo.loginAccount(email, "bukan-sandinya", it) }.code)
        val session = ok { repo.loginAccount(email, PASSWORD, it) }
        assertEquals(listOf(storeId to "owner"), session.stores.map { it.storeId to it.role })
        assertEquals("owner", ok { repo.selectAccountStore(storeId, it) }.currentDeviceRole)
        // Two devices: the first installation and this one.
        assertEquals(2, ok { repo.devices(it) }.size)
    }

    @Test
    fun staffJoinsWithACodeIsListedAndLosesAccessWhenRevoked() {
        registerOwner()
        val invite = ok { repo.createJoinCode("staff", it) }
        val other = File(app.cacheDir, "other-installation")
        // The owner's installation moves to "other" and a new one joins. Later calls with the same
        // stash switch between owner and staff.
        switchInstallation(other)
        val joined = ok { repo.joinStore(invite.code, it) }
        assertEquals(invite.store.storeId to "staff", joined.storeId to joined.currentDeviceRole)
        // A join code works only once.
        assertEquals("join_code_invalid", failure { repo.joinStore(invite.code, it) }.code)
        // Staff may not create join codes.
        assertEquals("store_role_required", failure { repo.createJoinCode("staff", it) }.code)
        val staff = ok { repo.devices(it) }.single { it.thisDevice }
        assertEquals("staff", staff.role)
        switchInstallation(other)
        assertEquals(listOf("owner", "staff"), ok { repo.devices(it) }.map { it.role }.sorted())
        ok { repo.revokeDevice(staff.installationId, it) }
        switchInstallation(other)
        // The revoked token answers 401; the app registers again and gets a device without a store.
        assertEquals("store_access_required", failure { repo.refreshStore(it) }.code)
    }

    @Test
    fun lookupsNotFoundAndFromOpenFoodFacts() {
        registerOwner()
        val unknown = quickCapture(freshGtin()) as QuickCaptureResolution.NeedsIdentification
        assertTrue(unknown.lookupResult is LookupResult.NotFound)
        val kecap = quickCapture("8991000000027") as QuickCaptureResolution.Enriched
        assertEquals("Kecap Manis" to "Open Food Facts", kecap.product.name to kecap.product.source)
        assertEquals("Dapur Lestari", kecap.product.brand)
    }

    @Test
    fun syncPassUploadsTheQueuesAndTheCatalogThenAnswersLookups() {
        registerOwner()
        val barcode = freshGtin()
        val product = app.repository.saveManualUnknown(barcode, "Keripik Tempe Pedas 100 g", "Mbok Sri")
        val db = app.database
        // Waits until nothing is pending and the product has reached both the global and the store
        // catalog.
        syncUntil { db.cloudSyncStats().let { it.pending == 0 && it.globalCatalog.synced == 1 && it.storeCatalog.synced == 1 } }
        assertEquals(0, db.cloudSyncStats().failed)
        val remote = ok { repo.fetchStoreCatalog(it) }.single { it.barcode == barcode }
        assertEquals("Keripik Tempe Pedas 100 g", remote.name)
        assertEquals(1, repo.cachedStore()!!.productsUsed)
        // Known to the global catalog now: a device without it locally gets it from there.
        app.repository.delete(product.id)
        val found = quickCapture(barcode) as QuickCaptureResolution.Enriched
        assertEquals("Keripik Tempe Pedas 100 g" to "TellaLio Catalog", found.product.name to found.product.source)
    }

    @Test
    fun stocktakeCountedOnTwoInstallationsIsSummedByTheServer() {
        registerOwner()
        val invite = ok { repo.createJoinCode("staff", it) }
        val barcode = freshGtin()
        val product = app.repository.saveManualUnknown(barcode, "Gula Aren 250 g")
        val session = ok { repo.createStocktake("Opname Gudang", it) }
        val db = app.database
        db.addStocktakeCount(session.sessionUuid, product, barcode, 3.0, "pcs", 1.0)
        syncUntil { db.stocktakeSyncStats().let { it.pending == 0 && it.synced == 1 } }
        // Only catalog_api moves. The owner's installation is stashed, and the new one joins as
        // staff with the invite.
        switchInstallation(File(app.cacheDir, "owner-installation"))
        ok { repo.joinStore(invite.code, it) }
        assertTrue(ok { repo.refreshStocktakes(it) }.any { it.sessionUuid == session.sessionUuid })
        db.addStocktakeCount(session.sessionUuid, product, barcode, 1.0, "box", 2.0)
        val mistake = db.addStocktakeCount(session.sessionUuid, product, barcode, 4.0, "pcs", 1.0)
        // The UNDO entry refers to the mistaken count, and its −4 cancels that +4.
        db.addStocktakeCount(session.sessionUuid, product, barcode, -4.0, "pcs", 1.0, "UNDO:${mistake.clientMutationId}")
        syncUntil { db.stocktakeSyncStats().let { it.pending == 0 && it.synced == 4 } }
        val line = ok { repo.stocktakeSummary(session.sessionUuid, it) }.items.single()
        assertEquals(barcode, line.barcode)
        // The expected 5 matches 3·1 + 1·2 + 4·1 − 4·1. The undo counts as a fourth entry, coming
        // from two devices.
        assertEquals(5.0, line.physicalQuantity, 1e-9)
        assertEquals(4 to 2, line.countEntries to line.deviceCount)
        assertEquals("closed", ok { repo.closeStocktake(session.sessionUuid, it) }.status)
        assertEquals("open", ok { repo.reopenStocktake(session.sessionUuid, it) }.status)
    }

    @Test
    fun unauthorizedRegistersAgainOnceWhileBusyAndServerErrorsStayRetryable() {
        registerOwner()
        ok { repo.renameStore("Toko Sari", it) }
        val installation = CatalogInstallationStore(app)
        val token = installation.token()
        CloudStandIn.failNext(401, "/v1/store")
        assertEquals("Toko Sari", ok { repo.refreshStore(it) }.name)
        assertNotEquals(token, installation.token())
        CloudStandIn.failNext(429, "/v1/store")
        // A 429 comes back as a failure marked retryable.
        assertTrue(failure { repo.refreshStore(it) }.retryable)
        // A catalog answering 503 leaves a retryable error, so the miss is not taken as final.
        val barcode = freshGtin()
        CloudStandIn.failNext(503, "/v1/products/$barcode")
        val busy = quickCapture(barcode) as QuickCaptureResolution.NeedsIdentification
        assertTrue((busy.lookupResult as LookupResult.Error).retryable)
    }

    private companion object {
        /**
         * Shared by registerOwner and the login test, so the second installation can log in with
         * it.
         */
        const val PASSWORD = "rahasia-toko-1"
    }
}
