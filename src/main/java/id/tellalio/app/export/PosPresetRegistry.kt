package id.tellalio.app.export

/**
 * Daftar preset yang ditampilkan ke pengguna.
 */
object PosPresetRegistry {

    /** Opsi preset untuk ekspor katalog produk. */
    val catalogOptions: List<PosExportOption> = listOf(
        PosExportOption(
            displayName = "Katalog Universal",
            preset = UniversalCatalogPreset(),
            metadata = PosPresetMetadata(
                vendor = "Scan2Catalog",
                version = "Universal",
                purpose = "Katalog Barang",
                verified = true,
                sourceLabel = "Format internal TellaLio",
                sourceUrl = null,
                verifiedDate = "2026-08-18",
                note = "Menjaga data kemasan, satuan dan provenance tanpa mengikuti template vendor POS."
            )
        ),
        PosExportOption(
            displayName = "iPos 5 — Data Item 1 Harga • SAMPLE XLS TERVERIFIKASI",
            preset = IPos5Preset(),
            metadata = PosPresetMetadata(
                vendor = "Inspirasibiz iPos",
                version = "5",
                purpose = "Master Barang — Data Item 1 Harga",
                verified = true,
                sourceLabel = "Sample iPos 5 IMPORT_ITEM_V2.xls yang diberikan untuk field-test",
                sourceUrl = null,
                verifiedDate = "2026-08-19",
                note = "Workbook .XLS memakai template sample asli: sheet DATA ITEM 1 HARGA dengan 24 kolom. " +
                    "Sheet lain dan INFO PENTING dipertahankan; contoh barang pada template dibuang saat ekspor."
            )
        ),
        PosExportOption(
            displayName = "iPos 4 — Master Barang • SAMPLE XLS TERVERIFIKASI",
            preset = IPos4Preset(),
            metadata = PosPresetMetadata(
                vendor = "Inspirasibiz iPos",
                version = "4",
                purpose = "Master Barang",
                verified = true,
                sourceLabel = "Sample iPos 4 IMPORT_ITEM_IPOS_4.xls yang diberikan untuk field-test",
                sourceUrl = null,
                verifiedDate = "2026-08-21",
                note = "Workbook .XLS memakai sample asli DATA ITEM 20 kolom. Data contoh pada template " +
                    "dibuang sebelum data TellaLio ditulis."
            )
        ),
        PosExportOption(
            displayName = "Kasir Pintar — Import Produk Baru • SAMPLE XLS TERVERIFIKASI",
            preset = KasirPintarPreset(),
            metadata = PosPresetMetadata(
                vendor = "Kasir Pintar",
                version = "Back Office",
                purpose = "Import Produk Baru",
                verified = true,
                sourceLabel = "TEMPLATE_BARANG.xls resmi yang diberikan untuk field-test",
                sourceUrl = "https://help.kasirpintar.co.id/knowledge-base/import-barang-baru/",
                verifiedDate = "2026-08-21",
                note = "Template barang 17 kolom dipertahankan. Header dan baris petunjuk tetap ada; " +
                    "seluruh data/gambar contoh template dibuang sebelum data toko ditulis."
            )
        )
    )

    /** Opsi preset untuk ekspor hasil opname. */
    val stocktakeOptions: List<PosExportOption> = listOf(
        PosExportOption(
            displayName = "Universal — Hasil Stok Opname",
            preset = null,
            metadata = PosPresetMetadata(
                vendor = "Scan2Catalog",
                version = "Universal",
                purpose = "Hasil Stok Opname",
                verified = true,
                sourceLabel = "Format rekap TellaLio",
                sourceUrl = null,
                verifiedDate = "2026-08-18",
                note = "Format universal tersedia sebagai XLSX; mapping POS hanya diaktifkan setelah " +
                    "template import stok/opname resmi diverifikasi."
            )
        ),
        PosExportOption(
            displayName = "iPos 5 — Import Stok Opname • SAMPLE XLS TERVERIFIKASI",
            preset = null,
            metadata = PosPresetMetadata(
                vendor = "Inspirasibiz iPos",
                version = "5",
                purpose = "Stok Opname",
                verified = true,
                sourceLabel = "Sample iPos 5 IMPORT_OPNAME.xls yang diberikan untuk field-test",
                sourceUrl = null,
                verifiedDate = "2026-08-19",
                note = "Template .XLS OPNAME terverifikasi: KODE ITEM / BARCODE, KODE GUDANG, " +
                    "JUMLAH FISIK SATUAN DASAR, KETERANGAN. Kode gudang default UTM tetap dapat diedit."
            )
        ),
        PosExportOption(
            displayName = "iPos 4 — Import Opname • SAMPLE XLS TERVERIFIKASI",
            preset = null,
            metadata = PosPresetMetadata(
                vendor = "Inspirasibiz iPos",
                version = "4",
                purpose = "Stok Opname",
                verified = true,
                sourceLabel = "Sample iPos 4 IMPORT_OPNAME_IPOS_4.xls yang diberikan untuk field-test",
                sourceUrl = null,
                verifiedDate = "2026-08-21",
                note = "Template .XLS OPNAME terverifikasi: KODE ITEM / BARCODE, KODE GUDANG, " +
                    "JUMLAH FISIK SATUAN DASAR. Data contoh dibuang saat ekspor."
            )
        ),
        PosExportOption(
            displayName = "Kasir Pintar — Stok Opname • SAMPLE XLS TERVERIFIKASI",
            preset = null,
            metadata = PosPresetMetadata(
                vendor = "Kasir Pintar",
                version = "Back Office",
                purpose = "Stok Opname",
                verified = true,
                sourceLabel = "Data_Stok_Opname_2881397_2026-08-21 11_04_33.xls yang diberikan untuk field-test",
                sourceUrl = "https://help.kasirpintar.co.id/knowledge-base/stok-opname/",
                verifiedDate = "2026-08-21",
                note = "Struktur stok_opname 8 kolom mengikuti file nyata. Kasir Pintar mendokumentasikan " +
                    "bahwa jumlah fisik diisi pada kolom tersedia_fisik; TellaLio menulis kolom itu sebagai angka."
            )
        )
    )
}
