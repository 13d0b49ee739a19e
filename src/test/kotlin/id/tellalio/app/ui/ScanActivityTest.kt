/*
 * Tests ScanActivity by handing a barcode to showToCamera and starting the screen, then waiting
 * for the product in the repository and for the Indonesian summary line. The tests cover a barcode
 * found in the offline catalog and an unknown one that needs a name and brand. They also cover a
 * repeat scan counted as a duplicate, a nameless product named from Open Food Facts once online,
 * and a store at its product limit. Dialog fields are found by their hints through
 * ScreenTestSupport.
 */
package id.tellalio.app.ui

import android.app.Activity
import android.app.AlertDialog
import android.net.Uri
import android.provider.MediaStore
import android.widget.TextView
import id.tellalio.app.allViews
import id.tellalio.app.app
import id.tellalio.app.data.ProductStatus
import id.tellalio.app.goOnline
import id.tellalio.app.settle
import id.tellalio.app.showToCamera
import id.tellalio.app.waitUntil
import id.tellalio.app.data.StoreSnapshot
import id.tellalio.app.lookup.CatalogInstallationStore
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ScanActivityTest {
    @Test
    fun barcodeTheOfflineCatalogKnowsIsSaved() {
        val screen = scan(KNOWN)
        waitUntil { app.repository.findByBarcode(KNOWN) != null }
        val product = app.repository.findByBarcode(KNOWN)!!
        assertEquals("Mi Goreng Rasa Ayam Bawang 85 g", product.name)
        assertEquals(ProductStatus.RECOGNIZED, product.status)
        waitUntil { screen.textViewOrNull(product.name!!) != null }
        // Summary counts: one item, one recognized, none unrecognized and no duplicate scans.
        waitUntil { screen.textViewOrNull("1 barang • 1 dikenali • 0 belum dikenali • 0 scan duplikat") != null }

        // The review step corrects the saved identity.
        screen.textView("Edit").performClick()
        settle()
        // The edit dialog marks the brand as optional, unlike the unknown-product dialog.
        val review = latestDialog()
        review.input("Merek / brand (opsional)").setText("Sedaap")
        review.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { app.repository.findByBarcode(KNOWN)!!.brand == "Sedaap" }
        // An edit keeps the earlier source after a "user-reviewed:" prefix.
        assertEquals("user-reviewed:Katalog Offline", app.repository.findByBarcode(KNOWN)!!.source)
    }

    @Test
    fun unknownBarcodeAsksForNameAndBrandBeforeSaving() {
        val screen = scan(UNKNOWN)
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        val dialog = latestDialog()
        val name = dialog.input("Nama barang *")
        // Saving with an empty name keeps the dialog open with an error on the name field, and no
        // name reaches the repository.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        settle()
        assertTrue(dialog.isShowing)
        assertNotNull(name.error)
        assertNull(app.repository.findByBarcode(UNKNOWN)?.name)

        // The packaging photo is kept as evidence; this build's OCR answers that it is not included.
        dialog.window!!.decorView.allViews().first { it is TextView && it.text.startsWith("Foto Kemasan") }.performClick()
        // The photo button asks for a camera capture with an output Uri.
        val camera = shadowOf(screen).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.action)
        val output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        // Plays the camera app's part by writing bytes to the file named by the output Uri under
        // filesDir/evidence, then returns RESULT_OK.
        val photo = File(File(app.filesDir, "evidence"), output.lastPathSegment!!).apply { writeBytes(byteArrayOf(1, 2, 3)) }
        shadowOf(screen).receiveResult(camera.intent, Activity.RESULT_OK, null)
        waitUntil { dialog.window!!.decorView.allViews().any { it is TextView && it.text.contains("OCR tidak disertakan") } }

        name.setText("Kopi Bubuk Spesial 165 g")
        // Here the brand is required, as the asterisk in its hint shows.
        dialog.input("Merek / brand *").setText("Kapal Api")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil { app.repository.findByBarcode(UNKNOWN)?.name != null }
        val saved = app.repository.findByBarcode(UNKNOWN)!!
        assertFalse(dialog.isShowing)
        assertEquals("Kapal Api", saved.brand)
        assertEquals(ProductStatus.RECOGNIZED, saved.status)
        // Saving assigns an item code even though none was typed.
        assertFalse(saved.itemCode.isNullOrBlank())
        assertEquals(photo.path, saved.evidencePhotoPath)
    }

    @Test
    fun savedProductScannedAgainIsADuplicate() {
        // The product is saved before the scan, so the scan counts as a duplicate.
        app.repository.saveManualUnknown(UNKNOWN, "Kopi Bubuk", "Kapal Api")
        val screen = scan(UNKNOWN)
        waitUntil { screen.textViewOrNull("Sudah ada") != null }
        waitUntil { screen.textViewOrNull("1 barang • 1 dikenali • 0 belum dikenali • 1 scan duplikat") != null }
    }

    @Test
    fun namelessProductScannedAgainOnlineGetsTheOpenFoodFactsName() {
        goOnline()
        // A first scan looks locally only: the product is kept without a name.
        scan(OPEN_FOOD_FACTS_ONLY)
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The negative button closes the dialog without a name, but the product row still exists
        // with a null name.
        latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        assertNull(app.repository.findByBarcode(OPEN_FOOD_FACTS_ONLY)!!.name)

        scan(OPEN_FOOD_FACTS_ONLY)
        // Now online, the second scan fills the missing name from Open Food Facts.
        waitUntil { app.repository.findByBarcode(OPEN_FOOD_FACTS_ONLY)!!.name != null }
        val product = app.repository.findByBarcode(OPEN_FOOD_FACTS_ONLY)!!
        assertEquals("Teh Melati Celup" to "Open Food Facts", product.name to product.source)
    }

    @Test
    fun storeAtItsProductLimitSavesNoNewBarcode() {
        // productsUsed equals maxProducts, so the store has no room for another product.
        val store = StoreSnapshot(1, "b1f0c9a2-5d1e-4c43-9a55-0c7f2e6d8a11", "Toko Maju", "active", "owner", 1, 3, productsUsed = 50, maxProducts = 50)
        CatalogInstallationStore(app).saveStoreSnapshot(store)
        scan(KNOWN)
        waitUntil { ShadowAlertDialog.getLatestAlertDialog()?.isShowing == true }
        // The limit dialog appears, and the known barcode is not saved.
        assertEquals("Batas trial tercapai", shadowOf(latestDialog()).title)
        assertNull(app.repository.findByBarcode(KNOWN))
    }

    private fun scan(code: String): ScanActivity {
        // Hands the code to showToCamera, then builds a new screen that reads it.
        showToCamera(code)
        return Robolectric.buildActivity(ScanActivity::class.java).setup().get()
    }

    private companion object {
        const val KNOWN = "8991002101012"
        const val UNKNOWN = "8990000000013"
        const val OPEN_FOOD_FACTS_ONLY = "8991000000010"
    }
}
