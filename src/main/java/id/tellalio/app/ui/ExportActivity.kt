package id.tellalio.app.ui

import android.app.AlertDialog
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import id.tellalio.app.R
import id.tellalio.app.TellaLioApp
import id.tellalio.app.data.Product
import id.tellalio.app.export.CsvWriter
import id.tellalio.app.export.ExportOptions
import id.tellalio.app.export.ExportTable
import id.tellalio.app.export.IPos4Preset
import id.tellalio.app.export.IPos4XlsWriter
import id.tellalio.app.export.IPos5Preset
import id.tellalio.app.export.IPos5XlsWriter
import id.tellalio.app.export.IPosReadiness
import id.tellalio.app.export.KasirPintarPreset
import id.tellalio.app.export.KasirPintarXlsWriter
import id.tellalio.app.export.PosPresetRegistry
import id.tellalio.app.export.UniversalCatalogPreset
import id.tellalio.app.export.XlsxWriter
import id.tellalio.app.lookup.CloudResult
import id.tellalio.app.util.AppPreferences
import id.tellalio.app.util.BackupArchive
import id.tellalio.app.util.BrandColors
import id.tellalio.app.util.ExportStorage
import id.tellalio.app.util.UiTranslator
import id.tellalio.app.util.bodyText
import id.tellalio.app.util.choiceSpinnerField
import id.tellalio.app.util.compactBackButton
import id.tellalio.app.util.dp
import id.tellalio.app.util.filterButton
import id.tellalio.app.util.horizontalRow
import id.tellalio.app.util.mutedText
import id.tellalio.app.util.primaryButton
import id.tellalio.app.util.secondaryButton
import id.tellalio.app.util.sectionCard
import id.tellalio.app.util.showExportFileActions
import id.tellalio.app.util.titleText
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Exports the catalog as Universal XLSX/CSV or a POS preset file, and backs up the local database. */
class ExportActivity : BaseActivity() {
    private lateinit var app: TellaLioApp
    private lateinit var prefs: AppPreferences
    private lateinit var sourceRow: LinearLayout
    private lateinit var sourceText: TextView
    private lateinit var formatSpinner: Spinner
    private lateinit var formatInfo: TextView
    private lateinit var readinessText: TextView
    private lateinit var exportBox: LinearLayout
    private lateinit var previewText: TextView
    // Null while the chosen source is loading.
    private var products: List<Product>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as TellaLioApp
        prefs = AppPreferences(this)
        setContentView(buildUi())
        loadProducts()
    }

    private fun buildUi(): ScrollView {
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(16), dp(18), dp(28))
        }
        page.addView(horizontalRow().apply {
            addView(compactBackButton { finish() })
            addView(titleText(getString(R.string.export_title), 22f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                leftMargin = dp(10)
            })
        })
        page.addView(sectionCard().apply {
            addView(titleText(getString(R.string.export_source_title), 17f))
            sourceRow = horizontalRow()
            addView(sourceRow, full(8))
            sourceText = mutedText("", 12f)
            addView(sourceText, full(8))
        }, full(14))
        page.addView(sectionCard().apply {
            addView(titleText(getString(R.string.export_format_title), 17f))
            formatSpinner = Spinner(this@ExportActivity).apply {
                adapter = ArrayAdapter(
                    this@ExportActivity,
                    android.R.layout.simple_spinner_item,
                    PosPresetRegistry.catalogOptions.map { UiTranslator.translate(this@ExportActivity, it.displayName) }
                ).also { it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) = render()
                    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
                }
            }
            addView(choiceSpinnerField(formatSpinner), full(8))
            formatInfo = mutedText("", 11f)
            addView(formatInfo, full(6))
            readinessText = bodyText("", 12f)
            addView(readinessText, full(8))
            exportBox = LinearLayout(this@ExportActivity).apply { orientation = LinearLayout.VERTICAL }
            addView(exportBox, full(4))
        }, full(12))
        page.addView(sectionCard().apply {
            addView(titleText(getString(R.string.export_preview_title), 17f))
            previewText = bodyText("", 12f)
            addView(previewText, full(6))
        }, full(12))
        page.addView(secondaryButton(getString(R.string.export_backup_button)) {
            deliver("application/zip", getString(R.string.export_backup_button), R.string.export_backup_done, R.string.export_backup_failed) {
                BackupArchive.save(this)
            }
        }, full(14))
        return ScrollView(this).apply {
            setBackgroundColor(BrandColors.canvas)
            addView(page)
        }
    }

    private fun loadProducts() {
        val source = prefs.exportSourcePreference
        sourceRow.removeAllViews()
        listOf("this_device" to R.string.export_source_this_device, "all_devices" to R.string.export_source_all_devices)
            .forEach { (value, label) ->
                sourceRow.addView(filterButton(getString(label), source == value) {
                    prefs.exportSourcePreference = value
                    loadProducts()
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = dp(6) })
            }
        products = null
        render()
        if (source == "all_devices") {
            sourceText.text = getString(R.string.export_loading_store_catalog)
            app.storeRepository.fetchStoreCatalog { result ->
                // Without the store catalog the phone's own products are exported.
                val list = (result as? CloudResult.Success)?.value?.map { it.asExportProduct() }
                show(list ?: app.repository.all(), when (result) {
                    is CloudResult.Success -> getString(R.string.export_count_store, list!!.size)
                    is CloudResult.Failure -> getString(R.string.export_store_fallback_help, result.message)
                })
            }
        } else {
            sourceText.text = getString(R.string.export_loading_data)
            app.ioExecutor.execute {
                val list = app.repository.all()
                show(list, getString(R.string.export_count_local, list.size) +
                    if (source == "unset") "\n" + getString(R.string.export_choose_source_help) else "")
            }
        }
    }

    private fun show(list: List<Product>, status: String) = runOnUiThread {
        if (isFinishing || isDestroyed) return@runOnUiThread
        products = list
        sourceText.text = status
        render()
    }

    private fun render() {
        if (!::exportBox.isInitialized) return
        exportBox.removeAllViews()
        readinessText.text = ""
        val option = PosPresetRegistry.catalogOptions[formatSpinner.selectedItemPosition.coerceAtLeast(0)]
        val metadata = option.metadata
        formatInfo.text = listOfNotNull(
            UiTranslator.translate(this, metadata.sourceLabel),
            metadata.verifiedDate?.let { getString(R.string.export_verified_on, it) },
            UiTranslator.translate(this, metadata.note)
        ).joinToString("\n")
        val list = products
        if (list == null) {
            previewText.text = getString(R.string.export_loading_data)
            return
        }
        val preset = option.preset ?: return
        val options = ExportOptions(
            defaultUnit = prefs.defaultUnit,
            defaultInitialStock = prefs.defaultInitialStock.toDouble().takeIf { prefs.defaultInitialStockEnabled },
            defaultMinimumStock = prefs.defaultMinimumStock.toDouble().takeIf { prefs.defaultMinimumStockEnabled },
            warehouseCode = prefs.defaultWarehouseCode,
        )
        val table = preset.build(list, options)
        previewText.text = preview(table)
        val readiness = when (preset) {
            is IPos5Preset -> preset.readiness(list, options)
            is IPos4Preset -> preset.readiness(list, options)
            is KasirPintarPreset -> preset.readiness(list, options)
            else -> null
        }
        readiness?.let { readinessText.text = readinessReport(it) }
        when {
            list.isEmpty() -> return
            !metadata.verified -> readinessText.text = getString(R.string.export_preset_unverified)
            readiness?.hasBlockingErrors == true ->
                readinessText.text = getString(R.string.export_ipos_not_safe) + "\n" + readinessReport(readiness)
            else -> {
                val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
                val fileName = "TellaLio_Katalog_${preset.id}_$stamp"
                when (preset) {
                    is UniversalCatalogPreset -> {
                        addExport(R.string.export_xlsx, fileName, XLSX_MIME, R.string.export_label_xlsx_catalog, null) { XlsxWriter.write(table, it) }
                        addExport(R.string.export_csv, fileName, "text/csv", R.string.export_label_csv_catalog, null) { CsvWriter.write(table, it) }
                    }
                    is IPos5Preset -> addExport(R.string.export_ipos5_xls, fileName, XLS_MIME, R.string.export_label_ipos_xls, readiness) { output ->
                        assets.open("ipos5/IMPORT_ITEM_V2.xls").use { IPos5XlsWriter.write(table, it, output) }
                    }
                    is IPos4Preset -> addExport(R.string.export_ipos4_xls, fileName, XLS_MIME, R.string.export_label_ipos4_xls, readiness) { output ->
                        assets.open("ipos4/IMPORT_ITEM_IPOS_4.xls").use { IPos4XlsWriter.write(table, it, output) }
                    }
                    is KasirPintarPreset -> addExport(R.string.export_kasir_pintar_xls, fileName, XLS_MIME, R.string.export_label_kasir_pintar_xls, readiness) { output ->
                        assets.open("kasirpintar/TEMPLATE_BARANG.xls").use { KasirPintarXlsWriter.write(table, it, output) }
                    }
                }
            }
        }
    }

    private fun addExport(button: Int, fileName: String, mimeType: String, label: Int, readiness: IPosReadiness?, writer: (OutputStream) -> Unit) {
        val save = {
            deliver(mimeType, getString(label), R.string.export_saved_to, R.string.export_failed) {
                ExportStorage.save(this, "Katalog", fileName, mimeType, writer)
            }
        }
        exportBox.addView(primaryButton(getString(button)) {
            if (readiness?.hasWarnings == true) {
                AlertDialog.Builder(this)
                    .setTitle(R.string.export_readiness_title)
                    .setMessage(readinessReport(readiness))
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.export_continue_anyway) { _, _ -> save() }
                    .show()
            } else save()
        }, full(8))
    }

    /** Writes on the IO executor, then reports and offers to open or share the file. */
    private fun deliver(mimeType: String, label: String, done: Int, failed: Int, work: () -> ExportStorage.SavedExport) {
        app.ioExecutor.execute {
            val result = runCatching(work)
            runOnUiThread {
                result.onSuccess { saved ->
                    Toast.makeText(this, getString(done, saved.relativeFolder), Toast.LENGTH_LONG).show()
                    showExportFileActions(this, saved.uri, mimeType, label, saved.relativeFolder)
                }.onFailure { error ->
                    Toast.makeText(this, getString(failed, error.message.orEmpty()), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun readinessReport(readiness: IPosReadiness): String = listOfNotNull(
        getString(R.string.export_readiness_names, readiness.unresolvedNames),
        getString(R.string.export_readiness_duplicates, readiness.duplicateBarcodes),
        getString(R.string.export_readiness_categories, readiness.missingCategories),
        getString(R.string.export_readiness_brands, readiness.missingBrands),
        getString(R.string.export_readiness_units, readiness.missingUnits),
        readiness.warehouseCode.takeIf { it != "-" }?.let { getString(R.string.export_readiness_warehouse, it) },
        readiness.legacyStockPlaceholders.takeIf { it > 0 }?.let { getString(R.string.export_legacy_stock_message, it) },
    ).joinToString("\n")

    private fun preview(table: ExportTable): String {
        if (table.rows.isEmpty()) return getString(R.string.export_no_products)
        return buildString {
            table.rows.take(PREVIEW_ROWS).forEachIndexed { index, row ->
                if (index > 0) append("\n\n")
                append(row.mapIndexedNotNull { column, cell ->
                    cell.value.takeIf { it.isNotBlank() }?.let { "${table.headers.getOrNull(column).orEmpty()}: $it" }
                }.joinToString(" • "))
            }
            if (table.rows.size > PREVIEW_ROWS) append("\n\n").append(getString(R.string.export_preview_more_rows, table.rows.size - PREVIEW_ROWS))
        }
    }

    private fun full(topDp: Int = 0): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(topDp)
        }

    companion object {
        private const val PREVIEW_ROWS = 3
        private const val XLSX_MIME = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
        private const val XLS_MIME = "application/vnd.ms-excel"
    }
}
