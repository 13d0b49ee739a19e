/*
 * A sheet name, a header row and rows of cells ready for writing.
 */
package id.tellalio.app.export

data class ExportTable(val sheetName: String, val headers: List<String>, val rows: List<List<ExportCell>>)
