package id.tellalio.app.export

/**
 * Daftar preset yang ditampilkan ke pengguna.
 */
object PosPresetRegistry {

    /** Opsi preset untuk ekspor katalog produk. */
    val catalogOptions: List<PosExportOption> = listOf(
        PosExportOption(
            label = "Katalog Universal",
            preset = UniversalCatalogPreset(),
            metadata = PosPresetMetadata(
                vendor = "Scan2Catalog",
                application = "Universal",
                targetForm = "Katalog Barang",
                isVerified = true,
                sourceArtifact = "Format internal TellaLio",
                sourceUrl = null,
                verifiedAt = "2026-08-18",
                warning = "Menjaga data kemasan, satuan dan provenance tanpa mengikuti template vendor POS."
            )
        ),
        PosExportOption(
            label = "iPos 5 — Data Item 1 Harga • SAMPLE XLS TERVERIFIKASI",
            preset = IPos5Preset(),
            metadata = PosPresetMetadata(
                vendor = "Inspirasibiz iPos",
                application = "5",
                targetForm = "Master Barang — Data Item 1 Harga",
                isVerified = true,
                sourceArtifact = "Sample iPos 5 IMPORT_ITEM_V2.xls yang diberikan untuk field-test",
                sourceUrl = null,
                verifiedAt = "2026-08-19",
                warning = "Workbook .XLS memakai template sample asli: sheet DATA ITEM 1 HARGA dengan 24 kolom. " +
                    "Sheet lain dan INFO PENTING dipertahankan; contoh barang pada template dibuang saat ekspor."
            )
        ),
        PosExportOption(
            label = "iPos 4 — Master Barang • SAMPLE XLS TERVERIFIKASI",
            preset = IPos4Preset(),
            metadata = PosPresetMetadata(
                vendor = "Inspirasibiz iPos",
                application = "4",
                targetForm = "Master Barang",
                isVerified = true,
                sourceArtifact = "Sample iPos 4 IMPORT_ITEM_IPOS_4.xls yang diberikan untuk field-test",
                sourceUrl = null,
                verifiedAt = "2026-08-21",
                warning = "Workbook .XLS memakai sample asli DATA ITEM 20 kolom. Data contoh pada template " +
                    "dibuang sebelum data TellaLio ditulis."
            )
        ),
        PosExportOption(
            label = "Kasir Pintar — Import Produk Baru • SAMPLE XLS TERVERIFIKASI",
            preset = KasirPintarPreset(),
            metadata = PosPresetMetadata(
                vendor = "Kasir Pintar",
                application = "Back Office",
                targetForm = "Import Produk Baru",
                isVerified = true,
                sourceArtifact = "TEMPLATE_BARANG.xls resmi yang diberikan untuk field-test",
                sourceUrl = "https://help.kasirpintar.co.id/knowledge-base/import-barang-baru/",
                verifiedAt = "2026-08-21",
                warning = "Template barang 17 kolom dipertahankan. Header dan baris petunjuk tetap ada; " +
                    "seluruh data/gambar contoh template dibuang sebelum data toko ditulis."
            )
        )
    )

    /** Opsi preset untuk ekspor hasil opname. */
    val stocktakeOptions: List<PosExportOption> = listOf(
        PosExportOption(
            label = "Universal — Hasil Stok Opname",
            preset = null,
            metadata = PosPresetMetadata(
                vendor = "Scan2Catalog",
                application = "Universal",
                targetForm = "Hasil Stok Opname",
                isVerified = true,
                sourceArtifact = "Format rekap TellaLio",
                sourceUrl = null,
                verifiedAt = "2026-08-18",
                warning = "Format universal tersedia sebagai XLSX; mapping POS hanya diaktifkan setelah " +
                    "template import stok/opname resmi diverifikasi."
            )
        ),
        PosExportOption(
            label = "iPos 5 — Import Stok Opname • SAMPLE XLS TERVERIFIKASI",
            preset = null,
            metadata = PosPresetMetadata(
                vendor = "Inspirasibiz iPos",
                application = "5",
                targetForm = "Stok Opname",
                isVerified = true,
                sourceArtifact = "Sample iPos 5 IMPORT_OPNAME.xls yang diberikan untuk field-test",
                sourceUrl = null,
                verifiedAt = "2026-08-19",
                warning = "Template .XLS OPNAME terverifikasi: KODE ITEM / BARCODE, KODE GUDANG, " +
                    "JUMLAH FISIK SATUAN DASAR, KETERANGAN. Kode gudang default UTM tetap dapat diedit."
            )
        ),
        PosExportOption(
            label = "iPos 4 — Import Opname • SAMPLE XLS TERVERIFIKASI",
            preset = null,
            metadata = PosPresetMetadata(
                vendor = "Inspirasibiz iPos",
                application = "4",
                targetForm = "Stok Opname",
                isVerified = true,
                sourceArtifact = "Sample iPos 4 IMPORT_OPNAME_IPOS_4.xls yang diberikan untuk field-test",
                sourceUrl = null,
                verifiedAt = "2026-08-21",
                warning = "Template .XLS OPNAME terverifikasi: KODE ITEM / BARCODE, KODE GUDANG, " +
                    "JUMLAH FISIK SATUAN DASAR. Data contoh dibuang saat ekspor."
            )
        ),
        PosExportOption(
            label = "Kasir Pintar — Stok Opname • SAMPLE XLS TERVERIFIKASI",
            preset = null,
            metadata = PosPresetMetadata(
                vendor = "Kasir Pintar",
                application = "Back Office",
                targetForm = "Stok Opname",
                isVerified = true,
                sourceArtifact = "Data_Stok_Opname_2881397_2026-08-21 11_04_33.xls yang diberikan untuk field-test",
                sourceUrl = "https://help.kasirpintar.co.id/knowledge-base/stok-opname/",
                verifiedAt = "2026-08-21",
                warning = "Struktur stok_opname 8 kolom mengikuti file nyata. Kasir Pintar mendokumentasikan " +
                    "bahwa jumlah fisik diisi pada kolom tersedia_fisik; TellaLio menulis kolom itu sebagai angka."
            )
        )
    )
}
