/*
 * Turns counted stock lines into the four-column iPos 5 stock-take table, one row per line, all
 * sharing one warehouse code.
 */
package id.tellalio.app.export

import java.math.BigDecimal

/** Lembar opname stok untuk impor ke iPos 5. */
object IPos5StocktakePreset {
    const val SHEET_NAME = "OPNAME"

    val headers = listOf(
        "KODE ITEM / BARCODE (1)",
        "KODE GUDANG (2)",
        "JUMLAH FISIK SATUAN DASAR (3)",
        "KETERANGAN (4)",
    )

    fun build(lines: List<IPos5StocktakeLine>, warehouseCode: String = "UTM"): ExportTable {
        // The trimmed warehouse code defaults to UTM, and a blank item code falls back to the
        // barcode.
        val warehouse = warehouseCode.trim().ifBlank { "UTM" }
        val rows = lines.map { line ->
            listOf(
                ExportCell(line.itemCode?.takeIf { it.isNotBlank() } ?: line.barcode),
                ExportCell(warehouse),
                ExportCell(line.physicalQuantity.numberText(), CellKind.NUMBER),
                ExportCell(line.note.orEmpty()),
            )
        }
        return ExportTable(SHEET_NAME, headers, rows)
    }

    /**
     * Whole values print without decimals, so 12.0 becomes "12", while 2.50 becomes "2.5".
     */
    private fun Double.numberText(): String =
        if (this % 1.0 == 0.0) toLong().toString() else BigDecimal.valueOf(this).stripTrailingZeros().toPlainString()
}
