/*
 * Builds a Kasir Pintar stock-opname sheet with one row per stocktake line, with its cells in the
 * order of headers. The code cell prefers a non-blank barcode, then the item code. The shelf cell
 * stays empty, and the item type is always "Barang".
 */
package id.tellalio.app.export

import java.math.BigDecimal

object KasirPintarStocktakePreset {
    const val SHEET_NAME = "stok_opname"

    /**
     * The row cells in build must stay aligned with this order.
     */
    val headers: List<String> = listOf(
        "kode_barang",
        "nama_barang",
        "berat_dan_satuan",
        "letak_rak",
        "keterangan",
        "kategori",
        "tipe_barang",
        "tersedia_fisik",
    )

    fun build(lines: List<KasirPintarStocktakeLine>): ExportTable {
        val rows = lines.map { line ->
            listOf(
                text(line.barcode?.takeIf { it.isNotBlank() } ?: line.itemCode.orEmpty()),
                text(line.name),
                text(line.physicalLabel),
                text(""),
                text(line.notes),
                text(line.category),
                text("Barang"),
                number(line.physicalQuantity),
            )
        }
        return ExportTable(SHEET_NAME, headers, rows)
    }

    private fun text(value: String?): ExportCell = ExportCell(value.orEmpty(), CellKind.TEXT)
    /**
     * Unlike KasirPintarPreset, the quantity here is non-null.
     */
    private fun number(value: Double): ExportCell =
        ExportCell(BigDecimal.valueOf(value).stripTrailingZeros().toPlainString(), CellKind.NUMBER)
}
