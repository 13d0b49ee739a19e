package id.tellalio.app.export

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import jxl.CellType
import jxl.NumberCell
import jxl.Workbook
import jxl.read.biff.BiffException
import jxl.write.Label
import jxl.write.WritableWorkbook
import jxl.write.WriteException

object IPos5TemplateCopy {

    /**
     * Copies only cell values as text or number, with no formatting. Empty cells are skipped.
     */
    @Throws(IOException::class, BiffException::class, WriteException::class)
    fun create(templateInput: InputStream, output: OutputStream): Pair<Workbook, WritableWorkbook> {
        val source = Workbook.getWorkbook(templateInput)
        val workbook = Workbook.createWorkbook(output)

        for (sheetIndex in 0 until source.numberOfSheets) {
            val sourceSheet = source.getSheet(sheetIndex)
            val targetSheet = workbook.createSheet(sourceSheet.name, sheetIndex)
            for (row in 0 until sourceSheet.rows) {
                for (col in 0 until sourceSheet.columns) {
                    val cell = sourceSheet.getCell(col, row)
                    val value = cell.contents.orEmpty()
                    if (value.isEmpty()) continue
                    if (cell.type == CellType.NUMBER) {
                        // A number cell's stored value is copied, not its contents, which may show
                        // a thousands separator or fewer decimals. Otherwise the text is reparsed
                        // with a comma decimal separator, so "12,5" is read as 12.5. If the text
                        // still does not parse, it is kept as a label.
                        val numeric = (cell as? NumberCell)?.value ?: value.replace(',', '.').toDoubleOrNull()
                        if (numeric != null) {
                            targetSheet.addCell(jxl.write.Number(col, row, numeric))
                        } else {
                            targetSheet.addCell(Label(col, row, value))
                        }
                    } else {
                        targetSheet.addCell(Label(col, row, value))
                    }
                }
            }
        }

        // The source workbook is still open here. The caller must close both workbooks after
        // calling write().
        return source to workbook
    }
}
