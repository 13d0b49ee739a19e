/*
 * Holds the fixed sheet names, the type row and the headers that an iPos 5 item template expects.
 */
package id.tellalio.app.export

object IPos5Template {
    const val DATA_ITEM_ONE_PRICE_SHEET = "DATA ITEM 1 HARGA"

    val DATA_SHEETS = listOf(
        DATA_ITEM_ONE_PRICE_SHEET,
        "DATA ITEM SATUAN",
        "DATA ITEM LEVEL",
        "DATA ITEM JUMLAH",
    )

    /**
     * These are the zero-based indexes of HARGA POKOK, HARGA JUAL, STOK AWAL, STOK MINIMUM, POIN,
     * KOMISI SALES and PAJAK INCLUDE (%).
     */
    val numericColumns = setOf(6, 7, 8, 9, 16, 17, 21)

    /**
     * This goes in row 0, above the headers in row 1.
     */
    val typeRow = listOf(
        "TIPE",
        "O",
        "Baris Ini Jangan dihapus dan jangan diganti",
    )

    val headers = listOf(
        "KODE ITEM",
        "BARCODE",
        "NAMA ITEM",
        "JENIS",
        "MEREK",
        "SATUAN",
        "HARGA POKOK",
        "HARGA JUAL",
        "STOK AWAL",
        "STOK MINIMUM",
        "TIPE ITEM",
        "MENGGUNAKAN SERIAL",
        "RAK",
        "KODE GUDANG -KANTOR",
        "KODE SUPPLIER",
        "KETERANGAN",
        "POIN",
        "KOMISI SALES",
        "KONSINYASI",
        "SISTEM HPP",
        "JENIS PAJAK",
        "PAJAK INCLUDE (%)",
        "OPSI BARANG / JASA",
        "KODE REFERENSI",
    )
}
