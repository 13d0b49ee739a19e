/*
 * Writes each preset into its shipped XLS template and reads the result back with jxl to check the
 * sheet names, header rows, where data starts and which cells are numeric. The XLSX writer is
 * checked by opening the file as a zip and matching its XML parts. Two further cases cover a Kasir
 * Pintar template that lacks one header cell and an output stream that fails while the workbook is
 * written.
 */
package id.tellalio.app.export

import id.tellalio.app.data.Product
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipFile
import jxl.CellType
import jxl.Sheet
import jxl.Workbook
import jxl.write.Label
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

/** Each writer fills its shipped template; the result reads back with jxl (XLSX with ZipFile). */
class ExportWritersTest {
    private val products = listOf(Product(barcode = "0012345678905", itemCode = "BRG-1", name = "Teh", salePrice = 3500.0))
    private val lines = listOf(IPos5StocktakeLine("BRG-1", "0012345678905", 2.5))

    /**
     * Runs a writer into memory and closes the template stream afterwards, even if the writer
     * throws.
     */
    private fun write(template: InputStream, writer: (InputStream, OutputStream) -> Unit): ByteArray =
        ByteArrayOutputStream().also { out -> template.use { writer(it, out) } }.toByteArray()

    /**
     * The asset path is relative to the working directory, so the tests expect to be run from the
     * module folder.
     */
    private fun asset(name: String) = File("src/main/assets/$name").inputStream()

    private fun sheet(bytes: ByteArray, name: String): Sheet = Workbook.getWorkbook(ByteArrayInputStream(bytes)).getSheet(name)

    /**
     * Reads one row as text across every column the sheet reports, so cells that are absent come
     * back as empty strings.
     */
    private fun Sheet.row(index: Int) = (0 until columns).map { getCell(it, index).contents }

    @Test
    fun catalogWritersFillTheirTemplates() {
        val ipos5 = sheet(write(asset("ipos5/IMPORT_ITEM_V2.xls")) { t, o -> IPos5XlsWriter.write(IPos5Preset().build(products), t, o) }, "DATA ITEM 1 HARGA")
        // The iPOS 5 template keeps a type row above the header row, so data starts on the third
        // row.
        assertEquals(listOf(IPos5Template.typeRow, IPos5Template.headers), listOf(ipos5.row(0).take(3), ipos5.row(1)))
        assertEquals(listOf("BRG-1", "0012345678905", "Teh"), ipos5.row(2).take(3))
        // The numeric product field is written as a NUMBER cell, not as a label.
        assertEquals(CellType.NUMBER, ipos5.getCell(7, 2).type)

        val ipos4 = sheet(write(asset("ipos4/IMPORT_ITEM_IPOS_4.xls")) { t, o -> IPos4XlsWriter.write(IPos4Preset().build(products), t, o) }, "DATA ITEM")
        // The iPOS 4 template has only a header row, so data starts on the second row.
        assertEquals(IPos4Template.headers, ipos4.row(0))
        assertEquals(listOf("BRG-1", "0012345678905"), ipos4.row(1).take(2))
        assertEquals(CellType.NUMBER, ipos4.getCell(9, 1).type)

        val kasir = sheet(write(asset("kasirpintar/TEMPLATE_BARANG.xls")) { t, o -> KasirPintarXlsWriter.write(KasirPintarPreset().build(products), t, o) }, "barang")
        // The Kasir Pintar sheet has its header row and then an empty row. The product has no
        // value for the first column, and exactly three rows are written.
        assertEquals(listOf(KasirPintarTemplate.headers, KasirPintarTemplate.headers.map { "" }), listOf(kasir.row(0), kasir.row(1)))
        assertEquals(listOf("", "0012345678905", "Teh"), kasir.row(2).take(3))
        assertEquals(CellType.NUMBER, kasir.getCell(4, 2).type)
        assertEquals(3, kasir.rows)
    }

    @Test
    fun stocktakeWritersFillTheirTemplates() {
        val ipos5 = sheet(write(asset("ipos5/IMPORT_OPNAME.xls")) { t, o -> IPos5StocktakeXlsWriter.write(IPos5StocktakePreset.build(lines), t, o) }, "OPNAME")
        // The quantity 2.5 is read back as "2.5" and stored as a number, and the missing note
        // column stays empty.
        assertEquals(listOf(IPos5StocktakePreset.headers, listOf("BRG-1", "UTM", "2.5", "")), listOf(ipos5.row(0), ipos5.row(1)))
        assertEquals(CellType.NUMBER, ipos5.getCell(2, 1).type)

        val ipos4 = sheet(write(asset("ipos4/IMPORT_OPNAME_IPOS_4.xls")) { t, o -> IPos4StocktakeXlsWriter.write(IPos4StocktakePreset.build(lines), t, o) }, "OPNAME")
        assertEquals(listOf(IPos4StocktakePreset.headers, listOf("BRG-1", "UTM", "2.5")), listOf(ipos4.row(0), ipos4.row(1)))

        // In Kasir Pintar stocktake the barcode fills the first column, so "0012345678905" is
        // expected there.
        val table = KasirPintarStocktakePreset.build(listOf(KasirPintarStocktakeLine("BRG-1", "0012345678905", "Teh", null, null, null, 4.0)))
        val kasir = sheet(write(asset("kasirpintar/TEMPLATE_STOK_OPNAME.xls")) { t, o -> KasirPintarStocktakeXlsWriter.write(table, t, o) }, "stok_opname")
        assertEquals(KasirPintarStocktakePreset.headers, kasir.row(0))
        assertEquals(listOf("0012345678905", "Teh"), kasir.row(1).take(2))
        assertEquals(CellType.NUMBER, kasir.getCell(7, 1).type)
    }

    @Test
    fun kasirPintarTemplateWithAnUnrecordedEmptyCellIsCopied() {
        // Builds a template in memory that leaves header column 5 unset. The writer must still
        // copy the sheet and add its data.
        val template = ByteArrayOutputStream().also { out ->
            val workbook = Workbook.createWorkbook(out)
            val sheet = workbook.createSheet("barang", 0)
            KasirPintarTemplate.headers.forEachIndexed { column, header -> if (column != 5) sheet.addCell(Label(column, 0, header)) }
            workbook.write()
            workbook.close()
        }.toByteArray()
        val out = write(ByteArrayInputStream(template)) { t, o -> KasirPintarXlsWriter.write(KasirPintarPreset().build(products), t, o) }
        val sheet = sheet(out, "barang")
        assertEquals("", sheet.getCell(5, 0).contents)
        assertEquals("0012345678905", sheet.getCell(1, 2).contents)
    }

    @Test
    fun kasirPintarExportsFailWhenTheStreamFailsAsTheWorkbookCloses() {
        // Every byte written to this stream throws, so the IOException must reach the caller
        // rather than be lost when the workbook is closed.
        val failing = object : OutputStream() { override fun write(b: Int) = throw IOException("disk penuh") }
        val stocktake = KasirPintarStocktakePreset.build(listOf(KasirPintarStocktakeLine("BRG-1", "0012345678905", "Teh", null, null, null, 4.0)))
        assertThrows(IOException::class.java) { asset("kasirpintar/TEMPLATE_BARANG.xls").use { KasirPintarXlsWriter.write(KasirPintarPreset().build(products), it, failing) } }
        assertThrows(IOException::class.java) { asset("kasirpintar/TEMPLATE_STOK_OPNAME.xls").use { KasirPintarStocktakeXlsWriter.write(stocktake, it, failing) } }
    }

    @Test
    fun xlsxHasOneSheetWithTextBarcodesNumbersAndNoEmptyCells() {
        val file = File.createTempFile("katalog", ".xlsx").apply { deleteOnExit() }
        // The universal preset writes a single "Katalog" sheet whose text cells, such as barcodes,
        // go to the shared strings table.
        file.outputStream().use { XlsxWriter.write(UniversalCatalogPreset().build(products), it) }
        ZipFile(file).use { zip ->
            fun part(name: String) = zip.getInputStream(zip.getEntry(name)).reader().readText()
            assertTrue(part("xl/workbook.xml").contains("name=\"Katalog\""))
            val strings = part("xl/sharedStrings.xml")
            assertTrue(strings.contains(">Grup Produk<") && strings.contains(">0012345678905<"))
            val sheet = part("xl/worksheets/sheet1.xml")
            // Cell V2 holds the sale price as a numeric value, not as a shared string.
            assertTrue(Regex("""<c r="V2"[^>]*><v>3500(\.0)?</v>""").containsMatchIn(sheet)) // Harga Jual, numeric
            // The product has no brand, so no cell is written at E2 at all.
            assertFalse(sheet.contains("r=\"E2\"")) // no brand: no cell
        }
    }
}
