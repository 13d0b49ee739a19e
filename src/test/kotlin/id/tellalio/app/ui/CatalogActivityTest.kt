/*
 * Robolectric tests that drive CatalogActivity by clicking views and dialog buttons, then check
 * the result through the repository. The screen loads and saves in the background, so every step
 * waits with `waitUntil` for a visible label or a stored value before it goes on. The flows
 * covered are search, editing, clearing a name, deleting one product, emptying the catalog and
 * retrying failed uploads.
 */
package id.tellalio.app.ui

import android.app.AlertDialog
import android.view.View
import id.tellalio.app.app
import id.tellalio.app.data.ProductStatus
import id.tellalio.app.waitUntil
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CatalogActivityTest {
    @Test
    fun catalogSearchesEditsDeletesAndClears() {
        val tea = app.repository.saveManualUnknown("8996001600269", "Teh Celup Melati", "Sosro")
        app.repository.saveManualUnknown("8990000000013", "Kopi Bubuk", "Kapal Api")
        app.repository.saveManualUnknown("8992753100101", "Susu Kental Manis", "Frisian Flag")
        val screen = Robolectric.buildActivity(CatalogActivity::class.java).setup().get()
        // The list fills in the background, so the test waits for the count label before it
        // interacts with the screen.
        waitUntil { screen.textViewOrNull("3 barang ditampilkan") != null }

        // Searching by the full barcode leaves only the tea in the list, so the single "Edit" and
        // "Hapus" buttons below belong to it.
        screen.window.decorView.input("Cari barcode, nama, merek, atau produsen").setText("8996001600269")
        waitUntil { screen.textViewOrNull("1 barang ditampilkan") != null }

        screen.textView("Edit").performClick()
        val editor = latestDialog()
        editor.input("Nama barang").setText("Teh Celup Melati 25s")
        editor.input("Harga jual").setText("8500")
        editor.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Saving happens in the background, so the test waits for the new price before it checks
        // the new name.
        waitUntil { app.repository.get(tea.id)?.salePrice == 8500.0 }
        assertEquals("Teh Celup Melati 25s", app.repository.get(tea.id)!!.name)

        // A cleared name leaves the product unknown, not listed as recognised.
        screen.textView("Edit").performClick()
        latestDialog().apply { input("Nama barang").setText("") }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { app.repository.get(tea.id)?.name == null }
        assertEquals(ProductStatus.UNKNOWN, app.repository.get(tea.id)!!.status)

        screen.textView("Hapus").performClick()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // The delete is confirmed in the dialog, and the two other products stay in the catalog.
        waitUntil { app.repository.get(tea.id) == null }
        assertEquals(2, app.repository.stats().total)

        screen.textView("Kosongkan Katalog").performClick()
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { app.repository.stats().total == 0 }
    }

    @Test
    fun retryResetsEveryFailedUpload() {
        val db = app.database
        app.repository.saveManualUnknown("8990000000031", "Sabun Cuci Piring 400 ml")
        // Each manual save queues one catalog contribution and one store catalog mutation, and
        // both are marked as permanently failed.
        db.markSyncFailure(db.readySyncMutations().single().id, "ditolak", retryAt = 0L, permanent = true)
        db.markStoreSyncFailure(db.readyStoreCatalogMutations().single().id, "ditolak", retryAt = 0L, permanent = true)
        val screen = Robolectric.buildActivity(CatalogActivity::class.java).setup().get()
        // The test waits for the retry button to become visible after loading.
        waitUntil { screen.textViewOrNull("Coba Sinkron Lagi")?.visibility == View.VISIBLE }

        screen.textView("Coba Sinkron Lagi").performClick()
        // One click resets the failures in both queues.
        waitUntil { db.syncStats().failed == 0 && db.storeSyncStats().failed == 0 }
    }
}
