/*
 * Drives the stocktake screens under Robolectric against app.database and the app's repositories.
 * The tests start a session from the list, count by camera with manual quantities, bulk adds and
 * undo, compare a session with imported POS stock and export it in four formats, and sync, close
 * and reopen a session known to the store. Each test builds an activity, acts on views found by
 * their exact visible text, then waits on shown text or database state before asserting. The
 * private helpers at the end find inputs, dialogs and views and sum a session's counted quantity.
 */
package id.tellalio.app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.Switch
import android.widget.TextView
import id.tellalio.app.R
import id.tellalio.app.allViews
import id.tellalio.app.app
import id.tellalio.app.await
import id.tellalio.app.downloads
import id.tellalio.app.goOnline
import id.tellalio.app.ok
import id.tellalio.app.registerOwner
import id.tellalio.app.showToCamera
import id.tellalio.app.shownText
import id.tellalio.app.waitUntil
import id.tellalio.app.lookup.PosInventoryImportRow
import id.tellalio.app.util.AppPreferences
import id.tellalio.app.util.AppSessionState
import jxl.NumberCell
import jxl.Workbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import java.util.zip.ZipFile

@RunWith(RobolectricTestRunner::class)
class StocktakeScreensTest {
    @Test
    fun newSessionOpensScannerAndIsListed() {
        val controller = Robolectric.buildActivity(StocktakeActivity::class.java).setup()
        val activity = controller.get()
        activity.view("+ Mulai stok opname baru").performClick()
        val dialog = ShadowDialog.getLatestDialog()
        // The name is typed with spaces around it; both the stored session and the scanner intent
        // extra are expected to hold it trimmed.
        dialog.window!!.decorView.allViews().filterIsInstance<EditText>().single().setText("  Opname Gudang  ")
        dialog.window!!.decorView.allViews().first { it is TextView && it.text == "Mulai" }.performClick()

        // peekNextStartedActivity leaves the intent queued, so nextStartedActivity on the next
        // line can still take it.
        waitUntil("scanner started") { shadowOf(activity).peekNextStartedActivity() != null }
        val scan = shadowOf(activity).nextStartedActivity
        assertEquals(StocktakeScanActivity::class.java.name, scan.component!!.className)
        // The uuid handed to the scanner must already name a stored session; either !! fails the
        // test if the extra or the row is missing.
        val session = app.database.getStocktakeSession(scan.getStringExtra("stocktake_session_uuid")!!)!!
        assertEquals("Opname Gudang", session.name)
        assertEquals("Opname Gudang", scan.getStringExtra("stocktake_session_name"))

        // The list is checked only after a pause and resume of the same activity, then must show
        // the session with its running status.
        controller.pause().resume()
        waitUntil("session listed") { activity.shownText().contains("Opname Gudang\nBERJALAN") }
        activity.view("Lihat rekap").performClick()
        val summary = shadowOf(activity).nextStartedActivity
        assertEquals(StocktakeSummaryActivity::class.java.name, summary.component!!.className)
        assertEquals(session.sessionUuid, summary.getStringExtra("stocktake_summary_session_uuid"))
    }

    @Test
    fun cameraCountIdentifiesManualQuantityBulkAddAndUndo() {
        // The barcode is not yet in the catalog, so the scan activity opens the identity prompt
        // for it.
        showToCamera("8991234567891")
        // With auto mode off each scan asks for a quantity, which is the single-input prompt
        // awaited below.
        AppPreferences(app).stocktakeAutoMode = false
        val session = app.database.createStocktakeSession("Rak Minuman")
        val activity = Robolectric.buildActivity(StocktakeScanActivity::class.java, scanIntent(session.sessionUuid)).setup().get()

        // Unknown barcode: the identity prompt, with text (not number) inputs for name and brand.
        val identity = waitForDialog { it.inputs().size == 2 }
        val (name, brand) = identity.inputs()
        assertEquals(0, name.inputType and android.text.InputType.TYPE_CLASS_NUMBER)
        name.setText("Teh Melati")
        brand.setText("Sosro")
        identity.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // Manual mode asks for the quantity; a comma is the decimal separator.
        val quantity = waitForDialog { it !== identity && it.inputs().size == 1 }
        quantity.inputs().single().setText("2,5")
        quantity.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // After the one manual count the progress line reads one scan of one item.
        waitUntil("first count") { activity.shownText().contains("1 scan • 1 barang") }
        // The typed "2,5" is stored as 2.5.
        assertEquals(2.5, total(session.sessionUuid), 0.0)
        // Confirming the identity prompt also saved the product under the scanned barcode with the
        // typed name.
        assertEquals("Teh Melati", app.repository.findByBarcode("8991234567891")!!.name)

        activity.window.decorView.allViews().filterIsInstance<Switch>().single().isChecked = true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(330)) // the count holds the scanner 330 ms
        activity.view("Tambah jumlah").performClick()
        // Every prompt is an AlertDialog with one input, so each is told apart from the previous
        // one by identity.
        val bulk = waitForDialog { it !== quantity }
        bulk.inputs().single().setText("4")
        bulk.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // A second bulk add while the first is still being saved waits for it.
        activity.view("Tambah jumlah").performClick()
        val second = waitForDialog { it !== bulk }
        second.inputs().single().setText("4")
        second.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle() // runs the button's click handler
        // The second confirmation is refused with the wait toast while the first bulk add is being
        // saved, and its 4 is never counted.
        assertEquals(app.getString(R.string.stocktake_wait_count), ShadowToast.getTextOfLatestToast())
        waitUntil("bulk add") { activity.shownText().contains("2 scan • 1 barang") }
        // 2.5 + 4 = 6.5, so only the first bulk add was counted.
        assertEquals(6.5, total(session.sessionUuid), 0.0)

        // The undo click sits inside the condition, so it is repeated each time the condition is
        // evaluated until the total falls from 6.5 back to 2.5, which covers clicks made while the
        // scanner is still held.
        waitUntil("scanner released") { activity.view("Batalkan hitungan terakhir").performClick(); total(session.sessionUuid) == 2.5 }
        // The scan count rises to 3 though the total fell, so the undo shows up as a further scan
        // entry rather than removing the bulk one.
        waitUntil("progress") { activity.shownText().contains("3 scan • 1 barang") }
    }

    @Test
    fun summaryComparesWithPosStockAndExportsEveryFormat() {
        val product = app.repository.saveManualUnknown("8995550001237", "Kopi Tubruk", "Kapal Api", false)
        val session = app.database.createStocktakeSession("Opname Gudang A")
        // Two counts of 5 and 2.5 give a physical total of 7.5.
        listOf(5.0, 2.5).forEach { app.database.addStocktakeCount(session.sessionUuid, product, product.barcode, it, "pcs", 1.0) }
        // POS stock of 10 is imported for the same barcode.
        await { app.storeRepository.importPosInventory(listOf(PosInventoryImportRow(product.barcode, 10.0)), "stok.csv", it) }

        val activity = Robolectric.buildActivity(StocktakeSummaryActivity::class.java, Intent(app, StocktakeSummaryActivity::class.java)
            .putExtra("stocktake_summary_session_uuid", session.sessionUuid)
            .putExtra("stocktake_summary_session_name", session.name)).setup().get()
        // 7.5 counted against 10 in the system gives a difference of 7.5 - 10 = -2.5.
        waitUntil("local summary") { activity.shownText().contains(" • 2 scan • sistem 10 • selisih -2.5") }
        assertTrue(activity.shownText(), activity.shownText().contains("Fisik 7.5 "))
        // The product line shows brand, item code and barcode in that order.
        assertTrue(activity.shownText(), activity.shownText().contains("Kapal Api • ${product.itemCode} • 8995550001237"))

        val spinner = activity.window.decorView.allViews().filterIsInstance<Spinner>().single()
        // Positions 1 to 4 pick each export format in turn; the label list's index 0 is never
        // used. exported[0] is the XLSX, [1] iPos 5, [2] iPos 4 and [3] Kasir Pintar.
        val exported = (1..4).map { position ->
            spinner.setSelection(position)
            waitUntil("format $position") { activity.shownText().contains(listOf("", "Ekspor XLSX", "Ekspor .XLS untuk iPos 5", "Ekspor .XLS untuk iPos 4", "Ekspor .XLS untuk Kasir Pintar")[position]) }
            val before = ShadowDialog.getLatestDialog()
            activity.window.decorView.allViews().filterIsInstance<Button>().first { it.text.startsWith("Ekspor") }.performClick()
            // A dialog other than the one seen before the click marks the export as finished.
            waitUntil("export $position") { ShadowDialog.getLatestDialog() !== before }
            // Each download is a pair: .first is opened as the file and .second is its name.
            downloads().last()
        }
        val names = exported.map { it.second }
        // The session name "Opname Gudang A" appears lowercased and hyphenated, followed by eight
        // and six digits.
        assertTrue(names[0], names[0].matches(Regex("TellaLio_StokOpname_opname-gudang-a_\\d{8}_\\d{6}\\.xlsx")))
        assertTrue(names[1], names[1].matches(Regex("TellaLio_Opname_iPos5_opname-gudang-a_\\d{8}_\\d{6}\\.xls")))

        ZipFile(exported[0].first).use { zip ->
            val text = zip.entries().toList().joinToString { zip.getInputStream(it).reader().readText() }
            listOf("Jumlah Scan", "Jumlah HP", "Kopi Tubruk", "8995550001237").forEach { assertTrue(it, text.contains(it)) }
            // The difference is written as the numeric cell value -2.5, not as text.
            assertTrue(text, Regex("<v>-2\\.5</v>").containsMatchIn(text))
        }
        // Each triple gives the export index, sheet name and quantity column; row 1 is the sheet's
        // second row.
        for ((index, sheet, qtyColumn) in listOf(Triple(1, "OPNAME", 2), Triple(2, "OPNAME", 2), Triple(3, "stok_opname", 7))) {
            val book = Workbook.getWorkbook(exported[index].first)
            val row = book.getSheet(sheet).getRow(1)
            assertEquals(7.5, (row[qtyColumn] as NumberCell).value, 0.0)
            // Both iPos files hold UTM in column 1, while the Kasir Pintar file has the barcode in
            // column 0.
            if (index < 3) assertEquals("UTM", row[1].contents) else assertEquals("8995550001237", row[0].contents)
            book.close()
        }
    }

    @Test
    fun storeSessionsServerSummaryCloseAndReopen() {
        goOnline()
        registerOwner()
        AppSessionState.markCompleted(app, "owner", false)
        // A session the store knows but this phone no longer has comes back with the store list.
        val session = app.database.createStocktakeSession("Opname HP Kasir")
        // The session is published to the store and then the local catalog data is cleared, so
        // when the list opens only the store still has it.
        ok { app.storeRepository.publishStocktake(session, it) }
        app.database.clearCatalogData()

        val sessions = Robolectric.buildActivity(StocktakeActivity::class.java).setup().get()
        // The list must show both the session brought back from the store and the store refresh
        // message.
        waitUntil("store sessions") { sessions.shownText().contains("Opname HP Kasir") && sessions.shownText().contains("Sesi toko diperbarui.") }
        val product = app.repository.saveManualUnknown("8991234500003", "Gula Aren", "Aren Jaya", false)
        app.database.addStocktakeCount(session.sessionUuid, product, product.barcode, 3.0, "pcs", 1.0)
        // requestSync runs on each evaluation until no counts of the session are pending.
        waitUntil("counts synced") { app.syncManager.requestSync(); app.database.pendingStocktakeCount(session.sessionUuid) == 0 }

        sessions.view("Lihat rekap").performClick()
        // The intent fired by the list is used directly to build the summary activity.
        val summary = Robolectric.buildActivity(StocktakeSummaryActivity::class.java, shadowOf(sessions).nextStartedActivity).setup().get()
        // One count of 3 from this phone gives a store summary of one item from one phone.
        waitUntil("server summary") { summary.shownText().contains("1 barang dari 1 HP.") }
        assertTrue(summary.shownText(), summary.shownText().contains("Fisik 3 unit • 1 scan • 1 HP"))
        summary.view("Tutup sesi stok opname").performClick()
        // Each confirmation is accepted through its positive button; the stored status then goes
        // from open to closed and back to open.
        waitForDialog { true }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("closed") { summary.shownText().contains("✓ Sesi sudah ditutup") }
        assertEquals("closed", app.database.getStocktakeSession(session.sessionUuid)!!.status)
        summary.view("Buka kembali sesi").performClick()
        waitForDialog { true }.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitUntil("reopened") { summary.shownText().contains("Tutup sesi stok opname") }
        assertEquals("open", app.database.getStocktakeSession(session.sessionUuid)!!.status)
    }

    /**
     * Carries the same two extras the list puts on its scanner intent, with a fixed session name.
     */
    private fun scanIntent(uuid: String) = Intent(app, StocktakeScanActivity::class.java)
        .putExtra("stocktake_session_uuid", uuid).putExtra("stocktake_session_name", "Rak Minuman")

    /**
     * Sums quantityBase over every row of the local summary; a session without counts gives 0.0.
     */
    private fun total(uuid: String) = app.database.localStocktakeSummary(uuid).sumOf { it.quantityBase }

    /**
     * Returns the latest dialog once it is a showing AlertDialog that match accepts; a dialog that
     * is not an AlertDialog, or is not showing, counts as not found yet.
     */
    private fun waitForDialog(match: (AlertDialog) -> Boolean): AlertDialog {
        var found: AlertDialog? = null
        waitUntil("dialog") {
            found = (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing && match(it) }
            found != null
        }
        shadowOf(Looper.getMainLooper()).idle() // runs the show listeners that wire the buttons
        return found!!
    }

    private fun AlertDialog.inputs() = window!!.decorView.allViews().filterIsInstance<EditText>()
    /**
     * Returns the first view whose text equals the given string exactly and throws
     * NoSuchElementException when none does.
     */
    private fun Activity.view(text: String) = window.decorView.allViews().first { it is TextView && it.text.toString() == text }
}
