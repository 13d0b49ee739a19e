/*
 * Writes an export table into the DATA ITEM 1 HARGA sheet of an iPos 5 template copy. It checks
 * that the target sheet exists and clears old data from every listed data sheet. It then rewrites
 * the type row and headers and writes the data rows. The workbook is written and then closed in
 * finally.
 */
package id.tellalio.app.export

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import jxl.read.biff.BiffException
import jxl.write.Label
import jxl.write.WriteException

object IPos5XlsWriter {

    @Throws(IOException::class, BiffException::class, WriteException::class)
    fun write(table: ExportTable, templateInput: InputStream, output: OutputStream) {
        val (source, workbook) = IPos5TemplateCopy.create(templateInput, output)
        var written = false
        try {
            val sheet = workbook.getSheet(IPos5Template.DATA_ITEM_ONE_PRICE_SHEET)
                ?: throw IllegalStateException(
                    "Sheet ${IPos5Template.DATA_ITEM_ONE_PRICE_SHEET} tidak ditemukan pada template iPos 5",
                )

            IPos5Template.DATA_SHEETS.forEach { name ->
                val target = workbook.getSheet(name) ?: return@forEach
                // Rows 0 and 1 hold the type row and the headers and are kept. Any listed sheet
                // that is missing is skipped.
                while (target.rows > 2) target.removeRow(2)
            }

            IPos5Template.typeRow.forEachIndexed { col, value ->
                sheet.addCell(Label(col, 0, value))
            }
            IPos5Template.headers.forEachIndexed { col, value ->
                sheet.addCell(Label(col, 1, value))
            }

            // Data rows start at row 2, so table row 0 lands in sheet row 2.
            table.rows.forEachIndexed { rowIndex, row ->
                val writeRow = rowIndex + 2
                row.forEachIndexed { col, cell ->
                    if (col in IPos5Template.numericColumns) {
                        // A price or stock column is always a number, whatever its kind. Text that
                        // does not parse, such as "abc" or "", becomes 0.0.
                        val number = cell.value.toDoubleOrNull() ?: 0.0
                        sheet.addCell(jxl.write.Number(col, writeRow, number))
                    } else {
                        // Other columns become numbers only when their kind is NUMBER and the text
                        // parses. "12,5" stays a label.
                        val numeric = cell.kind == CellKind.NUMBER && cell.value.toDoubleOrNull() != null
                        if (numeric) {
                            sheet.addCell(jxl.write.Number(col, writeRow, cell.value.toDouble()))
                        } else {
                            sheet.addCell(Label(col, writeRow, cell.value))
                        }
                    }
                }
            }

            workbook.write()
            written = true
        } finally {
            closeTemplateCopy(source, workbook, written)
        }
    }
}
