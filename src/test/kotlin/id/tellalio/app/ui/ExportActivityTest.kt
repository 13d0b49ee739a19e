/*
 * Robolectric tests press ExportActivity's buttons and read back each file it saves to Downloads:
 * the xlsx as a ZIP through its shared strings, the csv as text, the xls files through jxl, and
 * the entries of the backup archive. setUp sets the export source preference and inserts one
 * product, so every test starts with that catalog. Saved files are found by name prefix and
 * extension through downloads(). settle() runs after each click so the activity's work is finished
 * before any file is read.
 */
package id.tellalio.app.ui

import android.app.AlertDialog
import android.content.DialogInterface
import android.net.Uri
import android.provider.MediaStore
import android.widget.Spinner
import id.tellalio.app.R
import id.tellalio.app.app
import id.tellalio.app.downloads
import id.tellalio.app.settle
import id.tellalio.app.shownText
import id.tellalio.app.data.Product
import id.tellalio.app.util.AppPreferences
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.util.zip.ZipFile
import jxl.Workbook
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ExportActivityTest {
    @Before
    fun setUp() {
        AppPreferences(app).exportSourcePreference = "this_device"
        app.database.insertProduct(Product(barcode = "8991234567890", itemCode = "A1", name = "Teh Melati", brand = "Sariwangi", category = "Minuman"))
    }

    /**
     * Builds and fully starts the screen, then settles so its first load of the catalog has
     * finished before any view is inspected.
     */
    private fun open(): ExportActivity = Robolectric.buildActivity(ExportActivity::class.java).setup().get().also { settle() }

    /**
     * single() throws when no download matches or more than one does, so each format must be saved
     * exactly once per test.
     */
    private fun saved(prefix: String, extension: String): File =
        downloads().single { (_, name) -> name.startsWith("TellaLio_Katalog_$prefix") && name.endsWith(".$extension") }.first

    @Test
    fun everyCatalogFormatIsWrittenAndReadsBack() {
        // No brand: the POS presets warn and ask before writing.
        app.database.insertProduct(Product(barcode = "8990000000017", itemCode = "A2", name = "Kopi Bubuk", category = "Minuman"))
        val activity = open()
        // The screen holds exactly one spinner, the format preset, and single() fails if that
        // changes.
        val spinner = activity.views().filterIsInstance<Spinner>().single()
        activity.click(R.string.export_xlsx)
        activity.click(R.string.export_csv)
        // xlsx is a ZIP whose text cells go through the shared strings table, so the brandless
        // product's name must appear there.
        ZipFile(saved("universal", "xlsx")).use { zip ->
            assertTrue(zip.getInputStream(zip.getEntry("xl/sharedStrings.xml")).reader().readText().contains("Kopi Bubuk"))
        }
        // The csv writes the name field in double quotes.
        assertTrue(saved("universal", "csv").readText().contains("\"Teh Melati\""))
        // Each entry is a button, a file prefix, and a sheet name paired with the row of the first
        // product. Spinner position index + 1 selects the preset, so iPOS 5 is at position 1.
        // Names are read from column 2 of two consecutive rows, for example rows 2 and 3 of "DATA
        // ITEM 1 HARGA" for iPOS 5. Comparing them as a set leaves the row order free.
        listOf(
            Triple(R.string.export_ipos5_xls, "ipos5", "DATA ITEM 1 HARGA" to 2),
            Triple(R.string.export_ipos4_xls, "ipos4", "DATA ITEM" to 1),
            Triple(R.string.export_kasir_pintar_xls, "kasirpintar", "barang" to 2),
        ).forEachIndexed { index, (button, prefix, sheet) ->
            spinner.setSelection(index + 1)
            settle()
            // Because one product has no brand, the preset shows a warning dialog first, and its
            // positive button confirms the write.
            activity.click(button)
            (ShadowAlertDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            settle()
            val workbook = Workbook.getWorkbook(saved(prefix, "xls"))
            val names = (0..1).map { workbook.getSheet(sheet.first).getCell(2, sheet.second + it).contents }
            assertEquals(setOf("Teh Melati", "Kopi Bubuk"), names.toSet())
            workbook.close()
        }
        // Each saved file is published: none is left pending (hidden) in Downloads.
        app.contentResolver.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf("is_pending"), null, null, null)!!
            .use { while (it.moveToNext()) assertEquals(0, it.getInt(0)) }
    }

    @Test
    fun posPresetRefusesProductsWithoutName() {
        // With a nameless product the POS preset refuses. Its export button is removed, and the
        // readiness text counts one product without a name.
        app.database.insertProduct(Product(barcode = "8990000000017", itemCode = "A2", name = null))
        val activity = open()
        activity.views().filterIsInstance<Spinner>().single().setSelection(1)
        settle()
        assertNull(activity.button(R.string.export_ipos5_xls))
        assertTrue(activity.shownText().contains(activity.getString(R.string.export_ipos_not_safe)))
        assertTrue(activity.shownText().contains(activity.getString(R.string.export_readiness_names, 1)))
    }

    @Test
    fun backupArchiveHoldsTheDatabase() {
        val activity = open()
        activity.click(R.string.export_backup_button)
        // No catalog file is saved in this test, so the backup is the only download.
        val backup = downloads().single { it.second.startsWith("tellalio-backup-") }.first
        ZipFile(backup).use { zip ->
            assertTrue(zip.getEntry("database/tellalio.db").size > 0)
            assertTrue(zip.getInputStream(zip.getEntry("BACKUP_INFO.txt")).reader().readText().contains("products=1"))
        }
        // A save that fails part-way leaves no entry behind in Downloads.
        shadowOf(app.contentResolver).registerOutputStreamSupplier(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "2")) {
            // Every write throws, so the second backup fails part-way. The supplier is bound to
            // the Downloads row with id "2".
            object : OutputStream() { override fun write(b: Int) = throw IOException("disk full") }
        }
        activity.click(R.string.export_backup_button)
        // The count stays at one, so the failed save's row is removed rather than left behind.
        assertEquals(1, downloads().size)
    }
}
