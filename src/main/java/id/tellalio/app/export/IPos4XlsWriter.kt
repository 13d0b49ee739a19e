/*
 * Fills the DATA ITEM sheet of a copied iPos 4 template with an export table and writes the copy
 * to the output stream. Old rows below the header are cleared. The template's own headers go in
 * row 0 and table rows start at row 1. The copy is closed in every case, with a flag saying
 * whether the write finished.
 */
package id.tellalio.app.export

import java.io.InputStream
import java.io.OutputStream
import jxl.write.Label
import jxl.write.Number

object IPos4XlsWriter {
    fun write(table: ExportTable, templateInput: InputStream, output: OutputStream) {
        val (inputWorkbook, workbook) = IPos5TemplateCopy.create(templateInput, output)
        var written = false
        try {
            val sheet = workbook.getSheet(IPos4Template.DATA_ITEM_SHEET)
                ?: error("Sheet DATA ITEM tidak ditemukan pada template iPos 4")

            while (sheet.rows > 1) {
                sheet.removeRow(1)
            }

            IPos4Template.headers.forEachIndexed { columnIndex, header ->
                sheet.addCell(Label(columnIndex, 0, header))
            }

            table.rows.forEachIndexed { rowOffset, rowCells ->
                val rowIndex = rowOffset + 1
                rowCells.forEachIndexed { columnIndex, cell ->
                    val shouldWriteNumber = columnIndex in IPos4Template.numericColumns || (
                        cell.kind == CellKind.NUMBER && cell.value.toDoubleOrNull() != null
                        )
                    // Numeric template columns always get a Number cell, so "abc" there becomes
                    // 0.0. Other columns get one only for parseable NUMBER cells.
                    if (shouldWriteNumber) {
                        sheet.addCell(Number(columnIndex, rowIndex, cell.value.toDoubleOrNull() ?: 0.0))
                    } else {
                        sheet.addCell(Label(columnIndex, rowIndex, cell.value))
                    }
                }
            }

            workbook.write()
            written = true
        } finally {
            closeTemplateCopy(inputWorkbook, workbook, written)
        }
    }
}
