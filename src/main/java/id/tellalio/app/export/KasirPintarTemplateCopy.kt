package id.tellalio.app.export

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import jxl.Workbook
import jxl.CellType
import jxl.NumberCell
import jxl.read.biff.BiffException
import jxl.write.Blank
import jxl.write.Label
import jxl.write.WritableCellFormat
import jxl.write.WritableWorkbook
import jxl.write.WriteException

object KasirPintarTemplateCopy {
    /**
     * Copies every sheet of the template (column widths, row heights, cells with their formats
     * and merged ranges) into a new writable workbook backed by [output].
     */
    @Throws(IOException::class, BiffException::class, WriteException::class)
    fun create(templateInput: InputStream, output: OutputStream): Pair<Workbook, WritableWorkbook> {
        val inputWorkbook = Workbook.getWorkbook(templateInput)
        val outputWorkbook = Workbook.createWorkbook(output)
        for (sheetIndex in 0 until inputWorkbook.numberOfSheets) {
            val source = inputWorkbook.getSheet(sheetIndex)
            val target = outputWorkbook.createSheet(source.name, sheetIndex)
            for (column in 0 until source.columns) {
                // Copying sizes is best effort. If one fails, that column or row keeps the default
                // size.
                runCatching { target.setColumnView(column, source.getColumnView(column)) }
            }
            for (row in 0 until source.rows) {
                runCatching { target.setRowView(row, source.getRowView(row)) }
            }
            for (row in 0 until source.rows) {
                for (column in 0 until source.columns) {
                    val sourceCell = source.getCell(column, row)
                    // A new format is built from the template cell's format and attached to the
                    // copied cell; an unrecorded empty cell has no format and gets the default one.
                    val format = sourceCell.cellFormat?.let(::WritableCellFormat) ?: WritableCellFormat()
                    val content = sourceCell.contents.orEmpty()
                    when {
                        // Empty cells still get a Blank so that their formatting is kept.
                        content.isEmpty() -> target.addCell(Blank(column, row, format))
                        sourceCell.type == CellType.NUMBER -> {
                            // A number cell's stored value is copied, not its contents, which
                            // may show a thousands separator. Otherwise the contents are reparsed
                            // with a decimal comma, so "1,5" becomes 1.5. If it still does not
                            // parse, the text is kept as a Label.
                            val numericContent = (sourceCell as? NumberCell)?.value
                                ?: content.replace(',', '.').toDoubleOrNull()
                            if (numericContent != null) {
                                target.addCell(jxl.write.Number(column, row, numericContent, format))
                            } else {
                                target.addCell(Label(column, row, content, format))
                            }
                        }
                        else -> target.addCell(Label(column, row, content, format))
                    }
                }
            }
            for (range in source.mergedCells) {
                val topLeft = range.topLeft
                val bottomRight = range.bottomRight
                // A merge that fails is skipped and the rest of the copy goes on.
                runCatching {
                    target.mergeCells(
                        topLeft.column,
                        topLeft.row,
                        bottomRight.column,
                        bottomRight.row
                    )
                }
            }
        }
        return inputWorkbook to outputWorkbook
    }
}
