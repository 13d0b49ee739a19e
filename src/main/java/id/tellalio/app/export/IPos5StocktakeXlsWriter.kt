/*
 * Writes an export table into the OPNAME sheet of an iPos 5 template copy and saves it to the
 * output stream. The template is copied into a writable workbook first. Rows under the header are
 * then cleared, headers go in row 0 and data rows start at row 1.
 */
package id.tellalio.app.export

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import jxl.read.biff.BiffException
import jxl.write.Label
import jxl.write.WriteException

object IPos5StocktakeXlsWriter {

    @Throws(IOException::class, BiffException::class, WriteException::class)
    fun write(table: ExportTable, templateInput: InputStream, output: OutputStream) {
        val (source, workbook) = IPos5TemplateCopy.create(templateInput, output)
        var written = false
        try {
            val sheet = workbook.getSheet(IPos5StocktakePreset.SHEET_NAME)
                ?: throw IllegalStateException("Sheet OPNAME tidak ditemukan pada template iPos 5")

            // Removing row 1 shifts the later rows up, so the loop stops when only the header row
            // is left.
            while (sheet.rows > 1) sheet.removeRow(1)

            IPos5StocktakePreset.headers.forEachIndexed { col, value -> sheet.addCell(Label(col, 0, value)) }
            table.rows.forEachIndexed { index, row ->
                val rowIndex = index + 1
                row.forEachIndexed { col, cell ->
                    val numeric = cell.kind == CellKind.NUMBER && cell.value.toDoubleOrNull() != null
                    if (numeric) sheet.addCell(jxl.write.Number(col, rowIndex, cell.value.toDouble()))
                    else sheet.addCell(Label(col, rowIndex, cell.value))
                }
            }

            workbook.write()
            // This is set only after write() returns, so the close step is told whether the write
            // finished.
            written = true
        } finally {
            closeTemplateCopy(source, workbook, written)
        }
    }
}
