/*
 * Tests PosImportActivity on a catalog CSV and a stock xlsx. Each file is handed to the screen as
 * the result of its document picker, and the preview is checked through the shown text. The import
 * is then confirmed and checked in the database, and a confirmed delete empties it again. The
 * activity is a property, so each test method gets a freshly built screen with its own JUnit
 * instance.
 */
package id.tellalio.app.ui

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.widget.Spinner
import id.tellalio.app.R
import id.tellalio.app.app
import id.tellalio.app.settle
import id.tellalio.app.shownText
import id.tellalio.app.xlsx
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PosImportActivityTest {
    private val activity = Robolectric.buildActivity(PosImportActivity::class.java).setup().get()

    /**
     * Answers the ACTION_OPEN_DOCUMENT request with a file Uri, as if the user had picked the
     * file, then settles while the file is read.
     */
    private fun pick(file: File) {
        activity.click(R.string.pos_import_choose_file)
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        settle()
    }

    /**
     * Delete buttons ask first, and the dialog's positive button confirms.
     */
    private fun confirmDelete(button: Int) {
        activity.click(button)
        (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        settle()
    }

    @Test
    fun catalogCsvWithUnknownHeadersIsMappedImportedAndDeleted() {
        val csv = File(activity.cacheDir, "katalog.csv").apply {
            // Semicolon-separated, with headers the screen doesn't recognize, so it asks for a
            // manual mapping.
            writeText("Kode Batang Produk;Nomor Artikel;Nama\n8991234567890;A1;Teh Melati\n8990000000017;A2;Kopi Bubuk\n")
        }
        pick(csv)
        assertTrue(activity.shownText().contains(activity.getString(R.string.pos_import_mapping_required)))
        // The mapping spinners are told apart by holding four entries, the three headers plus the
        // entry at position 0.
        val spinners = activity.views().filterIsInstance<Spinner>().filter { it.count == 4 }
        spinners[0].setSelection(1) // barcode <- "Kode Batang Produk"
        spinners[1].setSelection(2) // item code <- "Nomor Artikel"
        activity.click(R.string.pos_import_mapping_apply)
        // Both rows are ready and none is skipped.
        assertTrue(activity.shownText().contains(activity.getString(R.string.pos_import_preview_summary, 2, 0)))

        activity.click(R.string.pos_import_confirm)
        // The import records the file name, the row count and each barcode's item code.
        val imported = app.database.latestPosCatalogImport()!!
        assertEquals("katalog.csv" to 2, imported.fileName to imported.totalRows)
        assertEquals("A1", app.database.latestPosCatalogMapping("8991234567890")?.itemCode)

        confirmDelete(R.string.pos_import_delete_catalog)
        assertNull(app.database.latestPosCatalogImport())
        assertTrue(activity.shownText().contains(activity.getString(R.string.pos_import_catalog_none)))
    }

    @Test
    fun xlsxStockSkipsTheBadRowReplacesTheSnapshotAndIsDeleted() {
        val file = File(activity.cacheDir, "stok.xlsx")
        // Builds inline-string rows. Column letter 'A' + c and row r + 1 form each cell reference,
        // so the second value of the first row is B1.
        val inline = { rows: List<List<String>> ->
            rows.mapIndexed { r, row -> "<row>" + row.mapIndexed { c, v -> "<c r=\"${'A' + c}${r + 1}\" t=\"inlineStr\"><is><t>$v</t></is></c>" }.joinToString("") + "</row>" }.joinToString("")
        }
        // The Info sheet comes first and has no barcode column, so the screen must find the Stok
        // sheet on its own.
        file.writeBytes(xlsx(listOf(
            "Info" to inline(listOf(listOf("Catatan"), listOf("Ekspor dari POS"))),
            "Stok" to inline(listOf(listOf("Barcode", "Stok", "Nama"), listOf("8991234567890", "12", "Teh"), listOf("8990000000017", "abc", "Kopi"), listOf("8990000000024", "3,5", "Gula"))),
        )))
        pick(file)
        activity.click(R.string.pos_import_mode_stocktake)
        assertTrue(activity.shownText().contains(activity.getString(R.string.pos_import_sheet_detected, "Stok")))
        // Two rows are valid and one is skipped: "12" and "3,5" are taken as stock, and "abc" is
        // the rejected row.
        assertTrue(activity.shownText().contains(activity.getString(R.string.pos_import_preview_summary, 2, 1)))

        activity.click(R.string.pos_import_replace_stock)
        // Replacing leaves exactly the two valid rows.
        assertEquals(2, app.database.localPosInventoryStats().rows)
        // The file name is kept in the stock import's metadata.
        assertEquals("stok.xlsx", app.storeRepository.lastStockImportMetadata().first)

        confirmDelete(R.string.pos_import_delete_stock)
        assertEquals(0, app.database.localPosInventoryStats().rows)
        assertTrue(activity.shownText().contains(activity.getString(R.string.export_pos_none)))
    }
}
