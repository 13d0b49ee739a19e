package id.tellalio.app.export

/**
 * Strict header template used by iPos 4 master barang imports.
 *
 * Column order is fixed; the export must not reorder fields.
 */
object IPos4Template {
    const val DATA_ITEM_SHEET = "DATA ITEM"

    /**
     * Zero-based column indices: H is 7 and M is 12, so TIPE ITEM is numeric too.
     */
    val numericColumns = setOf(7, 8, 9, 10, 11, 12) // H,I,J,K,L,M

    /**
     * Twenty headers; IPos4Preset.build emits one cell per header in this same order.
     */
    val headers = listOf(
        "KODE ITEM",                  // A
        "BARCODE",                    // B
        "NAMA ITEM",                  // C
        "JENIS",                      // D
        "SATUAN",                     // E
        "MEREK",                      // F
        "SATUAN DASAR",               // G
        "KONVERSI SATUAN DASAR",      // H
        "HARGA POKOK",                // I
        "HARGA JUAL",                 // J
        "STOK",                       // K
        "STOK MINIMUM",               // L
        "TIPE ITEM",                  // M
        "MENGGUNAKAN SERIAL",         // N
        "RAK",                        // O
        "KODE GUDANG -KANTOR",        // P
        "KODE SUPPLIER",              // Q
        "KETERANGAN",                 // R
        "OPSI BARANG/JASA",           // S
        "KODE REFERENSI"              // T
    )
}
