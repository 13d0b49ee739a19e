/*
 * Checks PosFileImporter, which detects the format of a POS file from its bytes and name and
 * returns each sheet as headers and rows. PosCsvImporter then parses one of these documents into
 * stock or catalog rows. The cases cover a CSV with a BOM and semicolons, a two-sheet XLS with a
 * suggested sheet, XLSX cells in several storage forms, and content that cannot be recognised.
 */
package id.tellalio.app.export

import java.io.ByteArrayInputStream
import id.tellalio.app.xlsx
import java.io.ByteArrayOutputStream
import jxl.Workbook
import jxl.write.Label
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test

class PosFileImporterTest {
    /**
     * The file name is optional, and the third argument is always passed as null here.
     */
    private fun inspect(bytes: ByteArray, name: String? = null) = PosFileImporter.inspect(ByteArrayInputStream(bytes), name, null)

    @Test
    fun csvIsInspectedAndParsedAsStock() {
        // The CSV starts with a byte order mark, uses semicolons and writes a comma decimal, so
        // "7,5" is read as 7.5.
        val csv = "\uFEFFBarcode;Kode Item;Stok\n0012345678905;BRG-1;7,5\n0012345678905;BRG-2;1\n;BRG-3;2\n".toByteArray()
        val inspection = inspect(csv, "stok.csv")
        assertEquals("CSV", inspection.format)
        val document = inspection.sheets.single().document
        assertEquals(listOf("Barcode", "Kode Item", "Stok"), document.headers)
        val result = PosCsvImporter.parseStocktake(document)
        assertEquals(listOf("0012345678905" to 7.5), result.rows.map { it.barcode to it.systemQuantity })
        // Only the first row for a barcode is kept. The repeated barcode and the row with no
        // barcode are both skipped.
        assertEquals(2, result.skippedRows) // duplicate barcode, missing barcode
    }

    @Test
    fun xlsSheetsAreInspectedAndTheTableSheetSuggested() {
        val xls = ByteArrayOutputStream().also { out ->
            val workbook = Workbook.createWorkbook(out)
            workbook.createSheet("Info", 0).addCell(Label(0, 0, "Petunjuk"))
            val sheet = workbook.createSheet("Barang", 1)
            listOf("Kode Item", "Barcode", "Nama Barang").forEachIndexed { c, h -> sheet.addCell(Label(c, 0, h)) }
            listOf("BRG-1", "0012345678905", "Teh").forEachIndexed { c, v -> sheet.addCell(Label(c, 1, v)) }
            workbook.write()
            workbook.close()
        }.toByteArray()
        // No name is given, so the format is detected from the content alone.
        val inspection = inspect(xls)
        assertEquals("XLS", inspection.format)
        assertEquals(listOf("Info", "Barang"), inspection.sheets.map { it.name })
        // The suggested sheet is "Barang", the one with a header table, not the "Info" sheet that
        // holds a single note.
        val document = inspection.sheets[inspection.suggestedSheetIndex!!].document
        val catalog = PosCsvImporter.parseCatalog(document)
        assertEquals(listOf(Triple("0012345678905", "BRG-1", "Teh")), catalog.rows.map { Triple(it.barcode, it.itemCode, it.name) })
    }

    @Test
    fun xlsxSharedInlineBooleanAndZeroPaddedCellsAreRead() {
        val ns = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\""
        // `xlsx` builds a workbook from raw sheet XML plus extra parts. Row 1 mixes shared strings
        // with an inline string and leaves column C out, and row 2 has a styled number and a
        // boolean.
        val xlsx = xlsx(
            listOf("Stok" to "<row r=\"1\"><c r=\"A1\" t=\"s\"><v>0</v></c><c r=\"B1\" t=\"s\"><v>1</v></c><c r=\"D1\" t=\"inlineStr\"><is><t>Aktif</t></is></c></row>" +
                "<row r=\"2\"><c r=\"A2\" s=\"1\"><v>12345678905</v></c><c r=\"B2\"><v>4</v></c><c r=\"D2\" t=\"b\"><v>1</v></c></row>"),
            mapOf(
                "xl/sharedStrings.xml" to "<sst $ns><si><t>Barcode</t></si><si><t>Stok</t></si></sst>",
                "xl/styles.xml" to "<styleSheet $ns><numFmts><numFmt numFmtId=\"164\" formatCode=\"&quot;0&quot;000000000000\"/></numFmts>" +
                    "<cellXfs><xf numFmtId=\"0\"/><xf numFmtId=\"164\"/></cellXfs></styleSheet>",
            ),
        )
        val inspection = inspect(xlsx)
        assertEquals("XLSX", inspection.format)
        val document = inspection.sheets.single { it.name == "Stok" }.document
        assertEquals(listOf("Barcode", "Stok", "", "Aktif"), document.headers)
        // With its custom number format the styled value is read back as "0012345678905", and the
        // boolean 1 is read as "TRUE".
        assertEquals(listOf(listOf("0012345678905", "4", "", "TRUE")), document.rows)
    }

    @Test
    fun unknownFormatIsRefused() {
        // Bytes that match no known format, under a ".bin" name, make inspect throw
        // IllegalStateException.
        assertThrows(IllegalStateException::class.java) { inspect("x".toByteArray(), "data.bin") }
    }
}
