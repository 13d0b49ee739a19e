/*
 * Fills the product sheet of a copied template with table rows and writes the result to the output
 * stream. KasirPintarTemplateCopy.create builds the copy first. Per-column formats are then read
 * from row index 2, and that row and all later rows are removed. New cells reuse those formats.
 * Both workbooks go to closeTemplateCopy in the finally block.
 */
package id.tellalio.app.export

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import jxl.read.biff.BiffException
import jxl.write.Label
import jxl.write.WriteException

object KasirPintarXlsWriter {
    @Throws(IOException::class, BiffException::class, WriteException::class)
    fun write(table: ExportTable, templateInput: InputStream, output: OutputStream) {
        val (inputWorkbook, outputWorkbook) = KasirPintarTemplateCopy.create(templateInput, output)
        var written = false
        try {
            val sheet = outputWorkbook.getSheet(KasirPintarTemplate.SHEET_NAME)
                ?: error("Sheet ${KasirPintarTemplate.SHEET_NAME} tidak ditemukan pada template Kasir Pintar")

            // The first data row of the template (row 2) provides the cell format for each column.
            val formatsByColumn = KasirPintarTemplate.headers.indices.map { column ->
                if (sheet.rows > 2) sheet.getCell(column, 2).cellFormat else null
            }

            // Keep only the two header rows of the template.
            while (sheet.rows > 2) {
                // Removing index 2 repeatedly shifts later rows up until only rows 0 and 1 remain.
                // The formats were read before this loop, because it deletes their source row.
                sheet.removeRow(2)
            }

            table.rows.forEachIndexed { rowIndex, row ->
                val writeRow = rowIndex + 2
                row.forEachIndexed { columnIndex, cell ->
                    val format = formatsByColumn.getOrNull(columnIndex)
                    if (columnIndex in KasirPintarTemplate.numericColumns) {
                        // In a numeric column, blank or unparsable text becomes 0.0, so an empty
                        // minimum_stok is written as 0.
                        val value = cell.value.toDoubleOrNull() ?: 0.0
                        if (format != null) {
                            sheet.addCell(jxl.write.Number(columnIndex, writeRow, value, format))
                        } else {
                            sheet.addCell(jxl.write.Number(columnIndex, writeRow, value))
                        }
                    } else if (cell.kind == CellKind.NUMBER && cell.value.toDoubleOrNull() != null) {
                        // Outside the numeric set, a NUMBER cell is written as a number only if
                        // its text parses. Otherwise it falls through to a Label.
                        val numericValue = cell.value.toDouble()
                        if (format != null) {
                            sheet.addCell(jxl.write.Number(columnIndex, writeRow, numericValue, format))
                        } else {
                            sheet.addCell(jxl.write.Number(columnIndex, writeRow, numericValue))
                        }
                    } else {
                        if (format != null) {
                            sheet.addCell(Label(columnIndex, writeRow, cell.value, format))
                        } else {
                            sheet.addCell(Label(columnIndex, writeRow, cell.value))
                        }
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
