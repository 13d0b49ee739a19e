/*
 * Maps fixed Indonesian UI labels to English text when the app language is English, and otherwise
 * returns the text unchanged. The single entry point reads the current app language from the
 * locale manager for the given Context on each call. It then looks up the exact input string in a
 * private, read-only table, and returns the input itself when there is no match. The table is
 * built once, when the object is first used, and every caller shares it, so there is no per-call
 * state and no required call order.
 */
package id.tellalio.app.util

import android.content.Context

/**
 * Centralized English UI translation. Returns the English text for a known
 * Indonesian UI string when the app language is English; any other text is
 * returned unchanged.
 */
object UiTranslator {
    /**
     * AppLocaleManager.current(context) is called every time, not cached, so the result follows
     * whatever language it reports at that moment. In any non-English mode the table is never read
     * and the input comes back as is. The lookup is exact and case-sensitive, with no trimming. In
     * English mode "Simpan" yields "Save", but "simpan" or "Simpan " come back unchanged, as does
     * any label built with runtime values. An unknown or empty string returns itself, so callers
     * never receive null.
     */
    fun translate(context: Context, text: String): String =
        if (AppLocaleManager.current(context) == AppLocaleManager.ENGLISH) english[text] ?: text else text

    /**
     * Keys must match the Indonesian source text character for character, including the double
     * space in the first key, typographic quotes, ellipsis characters and bullet separators; a key
     * that differs in any way is never found. Values are the English display text returned as is.
     * mapOf keeps the last value for a repeated key, so the two "Preview Barang" pairs, which
     * carry the same English text, collapse into one entry. Supporting a new label means adding
     * its exact pair here.
     */
    private val english = mapOf(
        "Buka  ›" to "Open  ›",

        "Kembali" to "Back",
        "Tentang TellaLio" to "About TellaLio",
        "Dari barang di rak menjadi katalog digital." to "From products on the shelf to a digital catalog.",
        "Tentang pembuat" to "About the creator",
        "TellaLio dibuat oleh Rina Hartono." to "TellaLio was created by Rina Hartono.",
        "Bahasa / Language" to "Language",

        "Stok Opname" to "Stocktake",
        "+ Mulai stok opname baru" to "+ Start new stocktake",
        "Perbarui sesi dari toko" to "Refresh store sessions",
        "Sesi stok opname" to "Stocktake sessions",
        "Sesi terbuka dapat dipakai bersamaan oleh HP lain yang terhubung ke toko yang sama." to "An open session can be used simultaneously by other phones connected to the same store.",
        "Sesi stok opname baru" to "New stocktake session",
        "Gunakan nama yang mudah dikenali oleh semua HP, misalnya Stok Opname Agustus." to "Use a name that is easy to recognize on every phone, for example August Stocktake.",
        "Nama sesi" to "Session name",
        "Batal" to "Cancel",
        "Mulai" to "Start",
        "Belum ada sesi. Tekan “Mulai stok opname baru” untuk mulai menghitung." to "No sessions yet. Tap “Start new stocktake” to begin counting.",
        "Lanjut menghitung" to "Continue counting",
        "Lihat rekap" to "View summary",
        "Lihat hasil" to "View results",
        "Scan QR Undangan" to "Scan Invitation QR",
        "Arahkan kamera ke QR yang ditampilkan pada HP Pemilik/Pengelola toko." to "Point the camera at the QR code shown on the store Owner/Manager phone.",

        "Scan Barang" to "Scan Products",
        "Memuat statistik…" to "Loading statistics…",
        "Daftar Barang" to "Product List",
        "Ekspor" to "Export",
        "Batas trial tercapai" to "Trial limit reached",
        "Penambahan produk baru memerlukan entitlement/paket toko yang lebih tinggi." to "Adding new products requires a higher store entitlement/plan.",
        "Edit" to "Edit",
        "Simpan" to "Save",
        "Nama barang" to "Product name",
        "Merek / brand (opsional)" to "Brand (optional)",
        "Produk belum ditemukan" to "Product not found",
        "Isi nama barang dan merek sekarang agar identitas produk tidak terlupa sebelum scan berikutnya." to "Enter the product name and brand now so its identity is not lost before the next scan.",
        "Nama barang *" to "Product name *",
        "Merek / brand *" to "Brand *",
        "Foto kemasan belum diambil" to "Package photo not captured",
        "Pilih Nama Produk dari Foto" to "Choose Product Name from Photo",
        "Pilih Merek dari Foto" to "Choose Brand from Photo",
        "Foto Kemasan / Baca Nama & Merek" to "Package Photo / Read Name & Brand",
        "Simpan & Lanjut Scan" to "Save & Continue Scanning",
        "Sudah ada" to "Already exists",
        "Siap memindai" to "Ready to scan",
        "Tahan barcode di dalam kotak hingga terbaca stabil." to "Keep the barcode inside the frame until the reading is stable.",

        "Ekspor Katalog" to "Export Catalog",
        "Memuat data…" to "Loading data…",
        "Sumber data" to "Data source",
        "Format / preset" to "Format / preset",
        "Stok Awal 1000 adalah default editable untuk master data awal sebelum Stok Opname pertama." to "Initial Stock 1000 is an editable default for initial master data before the first stocktake.",
        "Preview Barang" to "Product Preview",
        "Lihat Struktur 24 Kolom" to "View 24-Column Structure",
        "Sembunyikan Struktur 24 Kolom" to "Hide 24-Column Structure",
        "Ekspor XLSX" to "Export XLSX",
        "Ekspor CSV" to "Export CSV",
        "Ekspor .XLS untuk iPos 5" to "Export .XLS for iPos 5",
        "Jembatan POS" to "POS Bridge",
        "Impor stok POS dari CSV" to "Import POS stock from CSV",
        "Belum memeriksa stok POS." to "POS stock has not been checked yet.",
        "Backup Database Lokal (.zip)" to "Backup Local Database (.zip)",
        "Belum ada barang untuk ditampilkan." to "No products to display yet.",

        "Edit Barang" to "Edit Product",
        "Identitas barang" to "Product identity",
        "Periksa data utama yang akan dipakai di katalog dan export POS." to "Review the main data used in the catalog and POS export.",
        "Buat Kode Item dari Nama/Merek" to "Generate Item Code from Name/Brand",
        "Kemasan & barcode" to "Packaging & barcode",
        "Detail kemasan belum diatur • opsional" to "Packaging details not set • optional",
        "Atur Detail Kemasan / Barcode / POS" to "Set Packaging / Barcode / POS Details",
        "Harga & stok master awal" to "Price & initial master stock",
        "Nilai ini untuk persiapan master data sebelum Stok Opname pertama, bukan pengganti hasil hitung stok fisik." to "These values prepare master data before the first stocktake; they do not replace physical stock counts.",
        "Default Stok Awal 1000 dan Stok Minimum 5 dapat diedit per produk. Setelah Stok Opname tersedia, hasil stok fisik dipakai sebagai data aktual." to "Default Initial Stock 1000 and Minimum Stock 5 can be edited per product. After stocktake data exists, physical stock is used as the actual quantity.",
        "Catatan" to "Notes",
        "Sumber data: -" to "Data source: -",
        "Cari Nama Otomatis" to "Find Name Automatically",
        "Simpan Perubahan" to "Save Changes",
        "Nama produk dari foto" to "Product name from photo",
        "Belum ada kandidat nama yang meyakinkan. Nama produk tetap bisa diketik manual." to "No reliable name candidate was found. You can still enter the product name manually.",
        "Merek dari foto" to "Brand from photo",
        "Merek belum dapat ditentukan. Isi manual bila perlu." to "The brand could not be determined. Enter it manually if needed.",
        "Detail ini tidak wajib saat Scan Kilat. Isi hanya bila dibutuhkan untuk dus/pack, gram-kilogram, liter, atau pemetaan POS." to "These details are not required in Quick Scan. Fill them only when needed for cases/packs, weight, volume, or POS mapping.",

        "Hitung Stok" to "Count Stock",
        "Menyiapkan hitungan…" to "Preparing count…",
        "Rekap" to "Summary",
        "Tambah jumlah" to "Add quantity",
        "Batalkan hitungan terakhir" to "Undo last count",
        "Merek" to "Brand",
        "Contoh: 5" to "Example: 5",
        "Hitungan terakhir dibatalkan" to "Last count undone",
        "Siap menghitung" to "Ready to count",
        "Scan satu kemasan. Untuk jumlah banyak dari barang yang sama, gunakan “Tambah jumlah”." to "Scan one package. For multiple units of the same product, use “Add quantity”.",
        "Cari barcode, nama, merek, atau produsen" to "Search barcode, name, brand, or manufacturer",
        "Sinkron otomatis: memeriksa…" to "Auto sync: checking…",
        "Alat DEV" to "DEV Tools",
        "Hanya untuk pengujian dan diagnosis. Tidak tampil di APK Release." to "For testing and diagnostics only. Hidden in the Release APK.",
        "Coba Sinkron Lagi" to "Retry Sync",
        "Lihat Statistik Database Pusat" to "View Central Database Statistics",
        "Riwayat Kontribusi ke Server" to "Server Contribution History",

        "Kosongkan Katalog" to "Clear Catalog",
        "Hapus" to "Delete",

        "Toko & Perangkat" to "Store & Devices",
        "Satu toko dapat dipakai beberapa HP. Semua HP yang terhubung akan berbagi Katalog Toko dan sesi Stok Opname." to "One store can use multiple phones. Connected phones share the Store Catalog and stocktake sessions.",
        "Toko belum dinamai" to "Unnamed store",
        "Menyiapkan data toko…" to "Preparing store data…",
        "Ubah nama toko" to "Rename store",
        "Hubungkan HP lain" to "Connect another phone",
        "Pemilik/Pengelola membuat undangan sementara untuk Karyawan atau Pengelola. Undangan hanya berlaku sekali dan sekitar 30 menit." to "Owner/Manager creates a temporary invitation for Staff or Manager. The invitation is single-use and valid for about 30 minutes.",
        "+ Tambah HP / Buat Undangan" to "+ Add Phone / Create Invitation",
        "Masukkan kode undangan" to "Enter invitation code",
        "Perangkat toko" to "Store devices",
        "HP yang sedang dipakai ditandai sebagai perangkat ini. HP lain dapat dinonaktifkan jika hilang atau tidak dipakai lagi." to "The phone currently in use is marked as this device. Other phones can be revoked if lost or no longer used.",
        "TellaLio by maker.example" to "TellaLio by maker.example",
        "Daftar HP akan tampil saat toko dapat diakses online." to "The device list will appear when the store can be reached online.",
        "Belum ada daftar perangkat." to "No devices listed yet.",
        "Nonaktifkan HP ini" to "Revoke this phone",

        "Rekap Stok Opname" to "Stocktake Summary",
        "Memuat rekap…" to "Loading summary…",
        "Perbarui" to "Refresh",
        "Ekspor hasil Stok Opname" to "Export Stocktake Results",
        "Pilih aplikasi tujuan. Preset vendor hanya diaktifkan setelah template import resmi untuk versi dan jenis data tersebut diverifikasi." to "Choose the destination application. Vendor presets are enabled only after the official import template for that version and data type is verified.",
        "Kode gudang iPos 5" to "iPos 5 warehouse code",
        "Belum ada hitungan pada sesi ini." to "No counts in this session yet.",
        "Belum ada hitungan dari HP lain yang tersinkron." to "No synchronized counts from other phones yet.",
        "Tutup sesi stok opname" to "Close stocktake session",
        "✓ Sesi sudah ditutup" to "✓ Session closed",
        "Buka kembali sesi" to "Reopen session",

        "Fondasi bahasa disiapkan sejak 0.3.1. Bahasa UI tidak mengubah nama produk, barcode, atau header template POS resmi." to "Language support has been prepared since 0.3.1. UI language does not change product names, barcodes, or official POS template headers.",

        "Katalog Toko • semua HP" to "Store Catalog • all phones",
        "HP ini • lokal" to "This phone • local",
        "Satuan default iPos 5" to "Default iPos 5 unit",
        "Contoh: pcs" to "Example: pcs",
        "Kode Gudang-Kantor iPos 5" to "iPos 5 Warehouse-Office Code",
        "Stok Awal default — master data awal" to "Default Initial Stock — initial master data",
        "Stok Minimum default" to "Default Minimum Stock",
        "Sistem HPP iPos 5" to "iPos 5 costing method",
        "Opsi Barang/Jasa iPos 5" to "iPos 5 Product/Service option",
        "A = Barang, B = Jasa" to "A = Product, B = Service",
        "Preview Barang" to "Product Preview",
        "Ringkasan dibuat agar mudah diperiksa di HP. Stok Awal default 1000 hanya untuk persiapan master data awal sebelum stok opname dan dapat diedit. Stok Minimum default 5 juga dapat diedit. Hasil Stok Opname diekspor dari halaman Stok Opname, bukan mengganti master data secara diam-diam." to "The preview is optimized for checking on a phone. Default Initial Stock 1000 is only for initial master-data preparation before stocktake and can be edited. Default Minimum Stock 5 can also be edited. Stocktake results are exported from the Stocktake screen and never silently overwrite master data.",
        "Format belum tersedia. TellaLio tidak membuat kolom berdasarkan asumsi." to "This format is not available yet. TellaLio does not invent columns based on assumptions.",
        "Sample iPos 5 IMPORT_OPNAME.xls yang diberikan untuk field-test" to "Field-test iPos 5 sample: IMPORT_OPNAME.xls",
        "Template .XLS OPNAME terverifikasi: KODE ITEM / BARCODE, KODE GUDANG, JUMLAH FISIK SATUAN DASAR, KETERANGAN. Kode gudang default UTM tetap dapat diedit." to "Verified .XLS OPNAME template: ITEM CODE / BARCODE, WAREHOUSE CODE, PHYSICAL QUANTITY IN BASE UNIT, NOTES. The default UTM warehouse code remains editable.",
        "Sample iPos 5 IMPORT_ITEM_V2.xls yang diberikan untuk field-test" to "Field-test iPos 5 sample: IMPORT_ITEM_V2.xls",
        "Workbook .XLS memakai template sample asli: sheet DATA ITEM 1 HARGA dengan 24 kolom. Sheet lain dan INFO PENTING dipertahankan; contoh barang pada template dibuang saat ekspor." to "The .XLS workbook uses the supplied sample structure: DATA ITEM 1 HARGA with 24 columns. Other sheets and INFO PENTING are retained; sample product rows are removed during export.",
        "Katalog Universal" to "Universal Catalog",
        "iPos 5 — Data Item 1 Harga • SAMPLE XLS TERVERIFIKASI" to "iPos 5 — Data Item 1 Harga • VERIFIED XLS SAMPLE",
        "iPos 4 — Master Barang • SAMPLE XLS TERVERIFIKASI" to "iPos 4 — Product Master • VERIFIED XLS SAMPLE",
        "Universal — Hasil Stok Opname" to "Universal — Stocktake Results",
        "iPos 5 — Import Stok Opname • SAMPLE XLS TERVERIFIKASI" to "iPos 5 — Stocktake Import • VERIFIED XLS SAMPLE",
        "iPos 4 — Import Opname • SAMPLE XLS TERVERIFIKASI" to "iPos 4 — Stocktake Import • VERIFIED XLS SAMPLE",
        "Format internal TellaLio" to "TellaLio internal format",
        "Menjaga data kemasan, satuan dan provenance tanpa mengikuti template vendor POS." to "Preserves packaging, units, and provenance without following a vendor POS template.",
        "Format rekap TellaLio" to "TellaLio summary format",
        "Format universal tersedia sebagai XLSX; mapping POS hanya diaktifkan setelah template import stok/opname resmi diverifikasi." to "Universal XLSX is available; POS mapping is enabled only after the official stock/stocktake import template is verified.",
        "Sample iPos 4 IMPORT_ITEM_IPOS_4.xls yang diberikan untuk field-test" to "Field-test iPos 4 sample: IMPORT_ITEM_IPOS_4.xls",
        "Workbook .XLS memakai sample asli DATA ITEM 20 kolom. Data contoh pada template dibuang sebelum data TellaLio ditulis." to "The .XLS workbook uses the supplied 20-column DATA ITEM sample. Template sample rows are removed before TellaLio data is written.",
        "Sample iPos 4 IMPORT_OPNAME_IPOS_4.xls yang diberikan untuk field-test" to "Field-test iPos 4 sample: IMPORT_OPNAME_IPOS_4.xls",
        "Template .XLS OPNAME terverifikasi: KODE ITEM / BARCODE, KODE GUDANG, JUMLAH FISIK SATUAN DASAR. Data contoh dibuang saat ekspor." to "Verified .XLS OPNAME template: ITEM CODE / BARCODE, WAREHOUSE CODE, PHYSICAL QUANTITY IN BASE UNIT. Sample rows are removed during export."
    )
}
