/*
 * One exported value, whose kind defaults to text.
 */
package id.tellalio.app.export

data class ExportCell(val value: String, val kind: CellKind = CellKind.TEXT)
