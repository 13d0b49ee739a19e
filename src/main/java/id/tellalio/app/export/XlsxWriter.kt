package id.tellalio.app.export

import java.io.OutputStream
import org.dhatim.fastexcel.Workbook

object XlsxWriter {
    /**
     * Writes one sheet: the headers on row 0, the rows below. NUMBER cells that parse become
     * numeric cells, everything else text (barcodes keep their leading zeros); empty values leave
     * no cell. The stream is left open for the caller to close.
     */
    fun write(table: ExportTable, output: OutputStream) {
        val workbook = Workbook(output, "TellaLio", null)
        val sheet = workbook.newWorksheet(table.sheetName)
        table.headers.forEachIndexed { column, header -> sheet.value(0, column, header) }
        table.rows.forEachIndexed { index, row ->
            row.forEachIndexed { column, cell ->
                val number = if (cell.kind == CellKind.NUMBER) cell.value.toDoubleOrNull() else null
                when {
                    number != null -> sheet.value(index + 1, column, number)
                    cell.value.isNotEmpty() -> sheet.value(index + 1, column, cell.value)
                }
            }
        }
        workbook.finish()
    }
}
