/*
 * Describes the product sheet that KasirPintarXlsWriter fills: the sheet name, the header names in
 * column order, and the zero-based indices of the numeric columns.
 */
package id.tellalio.app.export

object KasirPintarTemplate {
    const val SHEET_NAME = "barang"

    val headers = listOf(
        "alasan_gagal",
        "data_kode_barang",
        "data_nama_barang",
        "data_harga_beli",
        "data_harga_jual",
        "data_stok",
        "data_barang_jasa",
        "data_show_toko",
        "minimum_stok",
        "tipe_diskon",
        "diskon",
        "berat_dan_satuan",
        "berat",
        "letak_rak",
        "keterangan",
        "kategori",
        "gambar"
    )

    /**
     * For example, index 3 is data_harga_beli.
     */
    val numericColumns = setOf(3, 4, 5, 6, 7, 8, 10, 12)
}
