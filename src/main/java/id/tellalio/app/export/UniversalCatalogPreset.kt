/*
 * Builds one "Katalog" sheet from a product list: 25 fixed header labels, then one row per product
 * with its cells in the same order. Text fields go through text(), which turns null into an empty
 * text cell. Numeric fields go through number(), which tags values as numbers.
 */
package id.tellalio.app.export

import id.tellalio.app.data.Product

class UniversalCatalogPreset : ExportPreset {
    override val id = "universal"
    override val displayName = "Katalog Universal"

    override fun build(products: List<Product>, options: ExportOptions): ExportTable {
        // Header order must match the per-product cell order built below, so adding or moving a
        // column means changing both lists together.
        val headers = listOf(
            "Grup Produk", "Kode Item", "Barcode", "Nama Produk", "Brand/Merek", "Produsen/Pabrik",
            "Ukuran/Varian", "Kategori", "Kemasan", "Satuan", "Dimensi Satuan", "Satuan Dasar",
            "Konversi ke Satuan Dasar", "Isi Bersih", "Satuan Isi Bersih", "ID POS", "Sumber",
            "Lisensi Sumber", "Keyakinan", "Status", "Harga Beli", "Harga Jual", "Stok Awal",
            "Stok Minimum", "Catatan"
        )
        // Each product yields exactly one row, so an empty product list gives a sheet with headers
        // only.
        val rows = products.map { product ->
            listOf(
                text(product.productGroupUuid),
                text(product.itemCode),
                text(product.barcode),
                text(product.name),
                text(product.brand),
                text(product.manufacturer),
                text(product.variant),
                text(product.category),
                text(product.packageLabel),
                text(product.unit),
                text(product.unitDimension?.wireValue),
                text(product.baseUnit),
                number(product.conversionToBase),
                number(product.netContentValue),
                text(product.netContentUnit),
                text(product.externalPosId),
                text(product.source),
                text(product.sourceLicense),
                text(product.confidence),
                text(product.status.name),
                number(product.purchasePrice),
                number(product.salePrice),
                number(product.stock),
                number(product.minimumStock),
                text(product.notes)
            )
        }
        return ExportTable(sheetName = "Katalog", headers = headers, rows = rows)
    }

    /**
     * Null text becomes an empty string but is still tagged TEXT.
     */
    private fun text(value: String?): ExportCell = ExportCell(value ?: "", CellKind.TEXT)

    // Empty numbers are written as a blank cell of the default kind.
    private fun number(value: Double?): ExportCell {
        if (value == null) {
            return ExportCell("")
        }
        // Kotlin's Double.toString keeps the decimal part, so a price of 15000.0 is written as
        // "15000.0".
        return ExportCell(value.toString(), CellKind.NUMBER)
    }
}
