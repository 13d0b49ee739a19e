/*
 * Robolectric tests that run the app's repositories and database end to end through the shared
 * `app` object. The callback-based calls are turned into blocking ones with `await`, so each check
 * can read the result straight away. The data paths covered are offline barcode lookup and saving,
 * manual entry of unknown products, stocktake counting with undo, POS catalog import, the states
 * of the sync queue, and the upgrade of an old database file. Many tests build on `scanAndSave`,
 * which expects the barcode to be in the offline catalog and not yet saved.
 */
package id.tellalio.app.data

import android.database.sqlite.SQLiteDatabase
import id.tellalio.app.app
import id.tellalio.app.await
import id.tellalio.app.lookup.CloudResult
import id.tellalio.app.lookup.LookupResult
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DataLayerTest {
    /**
     * The two casts throw ClassCastException unless the barcode resolves to a fresh lookup that
     * found a product, so a barcode that was already saved (Duplicate) or is unknown makes the
     * calling test fail here.
     */
    private fun scanAndSave(barcode: String): Product {
        val scan = await { app.repository.resolveBarcode(barcode, it) } as CatalogRepository.ScanResolution.Lookup
        return app.repository.saveFromLookup(scan.result as LookupResult.Found)
    }

    @Test
    fun scannedBarcodeFromOfflineCatalogIsSavedWithStats() {
        val saved = scanAndSave("8991002101012")
        assertEquals("Mi Goreng Rasa Ayam Bawang 85 g", saved.name)
        // The generated item code ends with the saved row's database id, so the expected value is
        // built from `saved.id`.
        assertEquals("MGRN-RAB85-${saved.id}", saved.itemCode)
        assertEquals(ProductStatus.RECOGNIZED, app.repository.findByBarcode("8991002101012")!!.status)
        // Resolving the same barcode again is reported as a duplicate and is not saved a second
        // time, so stats show total 1 and duplicateScans 1.
        val again = await { app.repository.resolveBarcode("8991002101012", it) }
        assertTrue(again is CatalogRepository.ScanResolution.Duplicate)
        assertEquals(CatalogStats(total = 1, recognized = 1, unknown = 0, duplicateScans = 1), app.repository.stats())
    }

    @Test
    fun unknownProductIsSavedByHandWithItemCode() {
        val scan = await { app.repository.resolveBarcode("8990000000017", it) } as CatalogRepository.ScanResolution.Lookup
        assertTrue(scan.result is LookupResult.NotFound)
        // A local-only miss is not cached, so a later online lookup still runs.
        assertNull(app.database.getCache("8990000000017", Long.MAX_VALUE))
        // The barcode is not in the offline catalog, so the product is saved by hand; the code is
        // built from the brand, the name and size, and the id.
        val saved = app.repository.saveManualUnknown("8990000000017", "Keripik Singkong Pedas 200 g", "Maicih")
        assertEquals("MCH-KSP200-${saved.id}", saved.itemCode)
        assertEquals("manual", saved.source)
        // A manual save puts one contribution on the sync queue, which shows as one pending
        // mutation.
        assertEquals(1, app.repository.syncStats().pending)
    }

    @Test
    fun stocktakeCountsUndoAndLocalSummary() {
        val product = scanAndSave("8995005105060")
        val db = app.database
        db.replacePosInventorySnapshot(listOf(PosInventorySnapshotRow(product.barcode, 25.0)))
        // A blank session name falls back to the default name "Stok Opname".
        val session = db.createStocktakeSession("  ")
        assertEquals("Stok Opname", session.name)
        // Each count is quantity times conversion: 2 box × 12 = 24 base units, then 3 and 5
        // pieces, which gives 32 before the undo.
        db.addStocktakeCount(session.sessionUuid, product, product.barcode, 2.0, "box", 12.0)
        val pieces = db.addStocktakeCount(session.sessionUuid, product, product.barcode, 3.0, "pcs", 1.0)
        val wrong = db.addStocktakeCount(session.sessionUuid, product, product.barcode, 5.0, "pcs", 1.0)
        val last = db.lastUndoableStocktakeCount(session.sessionUuid)!!
        assertEquals(wrong.clientMutationId, last.clientMutationId)
        // An undo is written as a new negative count with the same unit and conversion, tagged
        // "UNDO:<id>". Afterwards both the undone count and the undo entry are skipped, so the
        // 3-piece count becomes the last count that can be undone.
        db.addStocktakeCount(session.sessionUuid, product, last.barcode, -last.quantity, last.unitCode, last.conversionToBase, "UNDO:${last.clientMutationId}")
        assertEquals(pieces.clientMutationId, db.lastUndoableStocktakeCount(session.sessionUuid)!!.clientMutationId)
        val line = app.storeRepository.localStocktakeSummary(session.sessionUuid).single()
        // 24 + 3 + 5 − 5 = 27 base units. The undo entry counts as a fourth scan entry. The system
        // quantity of 25 comes from the POS snapshot, so the difference is 27 − 25 = 2.
        assertEquals(27.0, line.quantityBase, 0.0)
        assertEquals(4, line.scanEntries)
        assertEquals(25.0, line.systemQuantity!!, 0.0)
        assertEquals(2.0, line.difference!!, 0.0)
        assertEquals(4, db.getStocktakeSession(session.sessionUuid)!!.countEntries)
    }

    @Test
    fun posCatalogImportMatchesProductsAndKeepsLatestSummary() {
        val product = scanAndSave("8993003103040")
        val rows = listOf(
            PosCatalogImportRow("8993003103040", "KCP-001", category = "Bumbu"),
            PosCatalogImportRow("8990000000024", "TEH-002", name = "Teh Tawar 350 ml"),
        )
        val import = await { app.storeRepository.importPosCatalog("katalog.csv", "CSV", rows, it) }
        val summary = (import as CloudResult.Success).value.summary
        // Of the two rows, the first matches the saved product and fills in its item code and
        // category. The second has no product yet and waits for its scan.
        assertEquals(listOf(2, 1, 1, 1, 1), summary.run { listOf(totalRows, matchedProducts, itemCodesUpdated, detailsFilled, waitingForScan) })
        assertEquals("KCP-001", app.repository.get(product.id)!!.itemCode)
        val latest = await { app.storeRepository.latestPosCatalogImport(it) }!!
        assertEquals(summary.sessionUuid, latest.sessionUuid)
        assertTrue(latest.active)
        // Stored sample rows come back in no fixed order, so they are sorted before they are
        // compared with the input.
        assertEquals(rows, latest.samples.sortedBy { it.itemCode })
        // A row waiting for its scan gives the scanned product its POS identity.
        val waiting = app.repository.saveManualUnknown("8990000000024", null)
        assertEquals("TEH-002" to "Teh Tawar 350 ml", waiting.itemCode to waiting.name)
    }

    @Test
    fun syncQueueStates() {
        val db = app.database
        val product = app.repository.saveManualUnknown("8990000000031", "Sabun Cuci Piring 400 ml")
        val queued = db.readySyncMutations().single()
        assertEquals(product.id, queued.productId)
        // An attempt with a retry time one minute ahead hides the mutation from the ready list
        // until that time.
        db.markSyncAttempt(listOf(queued.id), System.currentTimeMillis() + 60_000)
        assertTrue(db.readySyncMutations().isEmpty())
        // A failure that is not permanent and has retryAt 0 makes the mutation ready again, with
        // its attempt counted.
        db.markSyncFailure(queued.id, "HTTP 503", retryAt = 0L)
        assertEquals(1, db.readySyncMutations().single().attemptCount)
        // A permanent failure takes the mutation off the ready list even though retryAt is 0. The
        // stats then count it as failed, and retryFailedSync puts it back to PENDING.
        db.markSyncFailure(queued.id, "ditolak", retryAt = 0L, permanent = true)
        assertTrue(db.readySyncMutations().isEmpty())
        assertEquals(CatalogSyncStats(0, 1, 0), app.repository.syncStats())
        app.repository.retryFailedSync()
        assertEquals(CatalogSyncState.PENDING, db.readySyncMutations().single().state)
        // After success the mutation moves to the third count, and purging with a zero age limit
        // removes it from all three counts.
        db.markSyncSuccess(queued.id, "accepted", null)
        assertEquals(CatalogSyncStats(0, 0, 1), db.syncStats())
        // The short sleep lets time pass after the success is recorded and before the purge
        // compares ages against a zero limit.
        Thread.sleep(5)
        db.purgeSyncedMutations(olderThanMs = 0)
        assertEquals(CatalogSyncStats(0, 0, 0), db.syncStats())
    }

    @Test
    fun version11DatabaseIsUpgradedTo16KeepingProducts() {
        // Builds a version 11 file by creating the current schema and then removing the tables and
        // sync-queue columns that later versions added.
        val file = File(app.cacheDir, "v11.db")
        SQLiteDatabase.openOrCreateDatabase(file, null).use { old ->
            app.database.onCreate(old)
            // Take back what versions 12 to 16 added.
            listOf("pos_inventory_snapshot", "pos_catalog_product_changes", "pos_catalog_import_rows", "pos_catalog_imports", "store_pos_catalog_cache")
                .forEach { old.execSQL("DROP TABLE $it") }
            listOf("package_label", "unit_dimension", "base_unit", "conversion_to_base", "net_content_value", "net_content_unit")
                .forEach { old.execSQL("ALTER TABLE catalog_sync_queue DROP COLUMN $it") }
            old.execSQL(
                "INSERT INTO products (barcode, item_code, name, source, confidence, status, product_group_uuid, created_at, updated_at) " +
                    "VALUES ('8994004104050', 'AIR-600', 'Air Mineral 600 ml', 'manual', 'user-confirmed', 'RECOGNIZED', 'g-1', 1, 1)"
            )
            // Marking the file as version 11 makes the restore run every upgrade step up to 16 on
            // it.
            old.version = 11
        }
        app.restoreLocalDatabase(file, null)
        val db = app.database
        assertEquals(16, db.readableDatabase.version)
        val product = db.findProduct("8994004104050")!!
        assertEquals("AIR-600" to "Air Mineral 600 ml", product.itemCode to product.name)
        assertNull(db.latestPosCatalogImport())
        // After the upgrade, a newly queued contribution gets conversionToBase 1.0, which shows
        // the re-added columns are written.
        assertEquals(1.0, db.enqueueCatalogContribution(product, CatalogMutationType.MANUAL_IDENTIFICATION)!!.conversionToBase!!, 0.0)
    }
}
