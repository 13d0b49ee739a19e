package id.tellalio.app.export

import jxl.Workbook
import jxl.write.WritableWorkbook

/**
 * Closes both workbooks of a template copy. jxl writes the file bytes when [output] closes, so
 * after a completed write a close failure is the export's failure and is thrown. After an
 * exception in the writer it is swallowed so that it cannot hide that exception. The [template]
 * workbook is always closed.
 */
internal fun closeTemplateCopy(template: Workbook, output: WritableWorkbook, written: Boolean) {
    val closed = runCatching { output.close() }
    runCatching { template.close() }
    if (written) closed.getOrThrow()
}
