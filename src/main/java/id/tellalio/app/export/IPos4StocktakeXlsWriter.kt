/*
 * Writes a stocktake table into a copy of the iPos 4 template. The OPNAME sheet is emptied below
 * its header, the header row is rewritten, and table rows follow from row 1. The copy is closed
 * whether or not writing succeeds, and closeTemplateCopy is told through the written flag whether
 * write() finished.
 */
package id.tellalio.app.export

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import jxl.read.biff.BiffException
import jxl.write.Label
import jxl.write.WriteException

object IPos4StocktakeXlsWriter {
    @Throws(IOException::class, BiffException::class, WriteException::class)
    fun write(table: ExportTable, templateInput: InputStream, output: OutputStream) {
        val (workbook, writableWorkbook) = IPos5TemplateCopy.create(templateInput, output)
        var written = false
        try {
            val sheet = writableWorkbook.getSheet(IPos4StocktakePreset.SHEET_NAME)
                ?: error("Sheet ${IPos4StocktakePreset.SHEET_NAME} tidak ditemukan pada template iPos 4")
            // Removing row 1 repeatedly shifts later rows up, so this clears every data row and
            // keeps row 0.
            while (sheet.rows > 1) sheet.removeRow(1)
            IPos4StocktakePreset.headers.forEachIndexed { index, title ->
                sheet.addCell(Label(index, 0, title))
            }
            table.rows.forEachIndexed { rowIndex, row ->
                row.forEachIndexed { columnIndex, cell ->
                    if (columnIndex == 2) {
                        // Column 2 holds the quantity and goes in as a numeric cell; text that
                        // does not parse becomes 0.
                        sheet.addCell(jxl.write.Number(columnIndex, rowIndex + 1, cell.value.toDoubleOrNull() ?: 0.0))
                    } else {
                        sheet.addCell(Label(columnIndex, rowIndex + 1, cell.value))
                    }
                }
            }
            writableWorkbook.write()
            written = true
        } finally {
            closeTemplateCopy(workbook, writableWorkbook, written)
        }
    }
}
