/*
 * Maps stocktake lines to the three-column OPNAME table that IPos4StocktakeXlsWriter fills, with
 * one row per line and the same warehouse code on every row.
 */
package id.tellalio.app.export

import java.math.BigDecimal

/**
 * Builds the iPos 4 opname sheet: item code (or barcode), warehouse code and
 * physical quantity in the base unit.
 */
object IPos4StocktakePreset {
    const val SHEET_NAME = "OPNAME"

    val headers = listOf(
        "KODE ITEM / BARCODE (1)",
        "KODE GUDANG (2)",
        "JUMLAH FISIK SATUAN DASAR (3)"
    )

    fun build(
        lines: List<IPos5StocktakeLine>,
        warehouseCode: String = "UTM"
    ): ExportTable {
        // Blank or whitespace-only codes fall back to "UTM".
        val warehouse = warehouseCode.trim().ifBlank { "UTM" }
        // A blank item code falls back to the barcode in the first column.
        return ExportTable(
            sheetName = SHEET_NAME,
            headers = headers,
            rows = lines.map { line ->
                listOf(
                    ExportCell(line.itemCode?.takeIf(String::isNotBlank) ?: line.barcode),
                    ExportCell(warehouse),
                    ExportCell(numberText(line.physicalQuantity), CellKind.NUMBER)
                )
            }
        )
    }

    /**
     * Whole quantities print without a decimal point (5.0 → "5"); others print in plain form (2.50
     * → "2.5").
     */
    private fun numberText(value: Double): String =
        if (value % 1.0 == 0.0) value.toLong().toString()
        else BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
}
