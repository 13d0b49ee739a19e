/*
 * Fills one sheet of a copied template workbook with table rows and writes the result to the
 * output stream. KasirPintarTemplateCopy.create first builds the writable copy. Everything below
 * the header row is then removed and the rows are added. Both workbooks then go to
 * closeTemplateCopy, whether or not writing succeeded.
 */
package id.tellalio.app.export

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import jxl.read.biff.BiffException
import jxl.write.Label
import jxl.write.WriteException

object KasirPintarStocktakeXlsWriter {
    @Throws(IOException::class, BiffException::class, WriteException::class)
    fun write(table: ExportTable, templateInput: InputStream, output: OutputStream) {
        val (inputWorkbook, outputWorkbook) = KasirPintarTemplateCopy.create(templateInput, output)
        // Becomes true only after write() returns, so closeTemplateCopy is told whether the output
        // was written.
        var written = false
        try {
            val sheet = outputWorkbook.getSheet(KasirPintarStocktakePreset.SHEET_NAME)
                ?: error("Sheet stok_opname tidak ditemukan pada template Kasir Pintar")

            // Keep only the header row of the template.
            while (sheet.rows > 1) {
                sheet.removeRow(1)
            }

            table.rows.forEachIndexed { rowIndex, row ->
                val writeRow = rowIndex + 1
                row.forEachIndexed { columnIndex, cell ->
                    // Column 7 holds the counted quantity and is written as a number.
                    if (columnIndex == 7) {
                        // Blank or unparsable text, including "12,5" with a decimal comma, is
                        // written as 0.0.
                        sheet.addCell(jxl.write.Number(columnIndex, writeRow, cell.value.toDoubleOrNull() ?: 0.0))
                    } else {
                        sheet.addCell(Label(columnIndex, writeRow, cell.value))
                    }
                }
            }

            outputWorkbook.write()
            written = true
        } finally {
            closeTemplateCopy(inputWorkbook, outputWorkbook, written)
        }
    }
}
