package id.tellalio.app.ui

import android.app.AlertDialog
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.contract.ActivityResultContracts
import id.tellalio.app.R
import id.tellalio.app.TellaLioApp
import id.tellalio.app.data.PosCatalogImportSummary
import id.tellalio.app.data.PosImportPurpose
import id.tellalio.app.export.PosCsvImporter
import id.tellalio.app.export.PosFileImporter
import id.tellalio.app.lookup.CloudResult
import id.tellalio.app.lookup.PosInventoryImportStats
import id.tellalio.app.util.BrandColors
import id.tellalio.app.util.bodyText
import id.tellalio.app.util.choiceSpinnerField
import id.tellalio.app.util.compactBackButton
import id.tellalio.app.util.dangerButton
import id.tellalio.app.util.dp
import id.tellalio.app.util.filterButton
import id.tellalio.app.util.horizontalRow
import id.tellalio.app.util.mutedText
import id.tellalio.app.util.primaryButton
import id.tellalio.app.util.secondaryButton
import id.tellalio.app.util.sectionCard
import id.tellalio.app.util.titleText
import java.text.DateFormat
import java.util.Date

/** Reads a POS catalog or stock file (CSV, XLS, XLSX), maps its columns and imports it. */
class PosImportActivity : BaseActivity() {
    private lateinit var app: TellaLioApp
    private lateinit var statusBox: LinearLayout
    private lateinit var fileText: TextView
    private lateinit var purposeRow: LinearLayout
    private lateinit var sheetSpinner: Spinner
    private lateinit var mappingBox: LinearLayout
    private lateinit var previewText: TextView
    private lateinit var importButton: Button
    private var fileName = ""
    private var inspection: PosFileImporter.Inspection? = null
    private var purpose = PosImportPurpose.CATALOG
    // Null until the user applies a mapping; the sheet's suggested mapping is used meanwhile.
    private var mapping: PosCsvImporter.ColumnMapping? = null
    private var pendingImport: (() -> Unit)? = null

    private val picker = registerForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        uri?.let(::inspectFile)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as TellaLioApp
        setContentView(buildUi())
        refreshStatus()
    }

    private fun buildUi(): ScrollView {
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(16), dp(18), dp(28))
        }
        page.addView(horizontalRow().apply {
            addView(compactBackButton { finish() })
            addView(titleText(getString(R.string.pos_import_title), 22f), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                leftMargin = dp(10)
            })
        })
        page.addView(sectionCard().apply {
            addView(titleText(getString(R.string.pos_import_status_title), 17f))
            statusBox = LinearLayout(this@PosImportActivity).apply { orientation = LinearLayout.VERTICAL }
            addView(statusBox, full(6))
        }, full(14))
        page.addView(sectionCard().apply {
            addView(titleText(getString(R.string.pos_import_purpose_title), 17f))
            addView(bodyText(getString(R.string.pos_import_purpose_desc), 12f), full(6))
            purposeRow = horizontalRow()
            addView(purposeRow, full(8))
            addView(primaryButton(getString(R.string.pos_import_choose_file)) {
                picker.launch(arrayOf("text/*", "application/vnd.ms-excel", XLSX_MIME, "application/octet-stream"))
            }, full(12))
            fileText = mutedText("", 12f)
            addView(fileText, full(6))
            sheetSpinner = Spinner(this@PosImportActivity).apply {
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        mapping = null
                        renderPreview()
                    }
                    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
                }
            }
            addView(choiceSpinnerField(sheetSpinner).apply { visibility = View.GONE }, full(8))
        }, full(12))
        mappingBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        page.addView(mappingBox, full(12))
        page.addView(sectionCard().apply {
            addView(titleText(getString(R.string.pos_import_preview_title), 17f))
            previewText = bodyText("", 12f)
            addView(previewText, full(6))
            importButton = primaryButton(getString(R.string.pos_import_confirm)) { pendingImport?.invoke() }
            addView(importButton, full(10))
        }, full(12))
        renderPreview()
        return ScrollView(this).apply {
            setBackgroundColor(BrandColors.canvas)
            addView(page)
        }
    }

    private fun refreshStatus() {
        val repository = app.storeRepository
        repository.latestPosCatalogImport { catalog ->
            val (stockFile, stockAt) = repository.lastStockImportMetadata()
            repository.posInventoryStats { stats ->
                runOnUiThread { renderStatus(catalog, stockFile, stockAt, (stats as? CloudResult.Success)?.value) }
            }
        }
    }

    private fun renderStatus(catalog: PosCatalogImportSummary?, stockFile: String, stockAt: Long, stock: PosInventoryImportStats?) {
        if (isFinishing || isDestroyed) return
        statusBox.removeAllViews()
        statusBox.addView(bodyText(catalog?.let { catalogText(it) } ?: getString(R.string.pos_import_catalog_none), 13f))
        if (catalog != null) statusBox.addView(dangerButton(getString(R.string.pos_import_delete_catalog)) {
            confirmDelete(R.string.pos_import_delete_catalog_note) { app.storeRepository.deleteLatestPosCatalogImport(it) }
        }, full(8))
        val stockText = if (stock != null && stock.rows > 0) getString(
            R.string.pos_import_stock_persistent_result,
            stockFile.ifBlank { "-" },
            if (stockAt > 0) DateFormat.getDateTimeInstance().format(Date(stockAt)) else "-",
            stock.rows,
            stock.matched
        ) else getString(R.string.export_pos_none)
        statusBox.addView(bodyText(stockText, 13f), full(12))
        if (stock != null && stock.rows > 0) statusBox.addView(dangerButton(getString(R.string.pos_import_delete_stock)) {
            confirmDelete(R.string.pos_import_delete_stock_note) { app.storeRepository.deletePosInventory(it) }
        }, full(8))
    }

    private fun confirmDelete(message: Int, delete: ((CloudResult<*>) -> Unit) -> Unit) {
        AlertDialog.Builder(this)
            .setMessage(message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.delete) { _, _ ->
                delete { result ->
                    runOnUiThread {
                        val text = (result as? CloudResult.Failure)?.message ?: getString(R.string.pos_import_deleted)
                        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
                        refreshStatus()
                    }
                }
            }
            .show()
    }

    private fun inspectFile(uri: Uri) {
        app.ioExecutor.execute {
            val name = runCatching {
                contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
                    if (cursor.moveToFirst()) cursor.getString(0) else null
                }
            }.getOrNull() ?: uri.lastPathSegment.orEmpty()
            val mimeType = contentResolver.getType(uri)
            val result = runCatching {
                contentResolver.openInputStream(uri)!!.use { PosFileImporter.inspect(it, name, mimeType) }
            }
            runOnUiThread {
                result.onSuccess { found ->
                    fileName = name
                    inspection = found
                    mapping = null
                    fileText.text = "$name • ${found.format}" +
                        (found.suggestedSheetIndex?.let { "\n" + getString(R.string.pos_import_sheet_detected, found.sheets[it].name) } ?: "")
                    sheetSpinner.adapter = listAdapter(listOf(getString(R.string.pos_import_select_sheet)) + found.sheets.map { it.name })
                    sheetSpinner.setSelection((found.suggestedSheetIndex ?: -1) + 1)
                    (sheetSpinner.parent as View).visibility = if (found.sheets.size > 1) View.VISIBLE else View.GONE
                    renderPreview()
                }.onFailure { error ->
                    Toast.makeText(this, getString(R.string.export_pos_csv_failed, error.message.orEmpty()), Toast.LENGTH_LONG).show()
                }
            }
        }
    }

    private fun renderPreview() {
        purposeRow.removeAllViews()
        listOf(PosImportPurpose.CATALOG to R.string.pos_import_mode_catalog, PosImportPurpose.STOCKTAKE to R.string.pos_import_mode_stocktake)
            .forEach { (value, label) ->
                purposeRow.addView(filterButton(getString(label), purpose == value) {
                    purpose = value
                    renderPreview()
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { rightMargin = dp(6) })
            }
        mappingBox.removeAllViews()
        pendingImport = null
        importButton.isEnabled = false
        importButton.alpha = 0.45f
        val found = inspection
        val document = found?.sheets?.getOrNull(sheetSpinner.selectedItemPosition - 1)?.document
        if (document == null) {
            previewText.text = if (found == null) "" else getString(R.string.pos_import_sheet_required)
            return
        }
        val active = mapping ?: document.suggestedMapping
        if (mapping == null && !PosCsvImporter.requiredColumnsPresent(purpose, document)) {
            previewText.text = getString(R.string.pos_import_mapping_required)
            showMapping(document, active)
            return
        }
        mappingBox.addView(secondaryButton(getString(R.string.pos_import_mapping_button)) { showMapping(document, active) })
        val lines: List<String>
        val skipped: Int
        val message: String?
        val blocked: Boolean
        if (purpose == PosImportPurpose.CATALOG) {
            val result = PosCsvImporter.parseCatalog(document, active)
            lines = result.rows.map { listOfNotNull(it.barcode, it.itemCode, it.name).joinToString(" • ") }
            skipped = result.skippedRows
            message = result.message
            // The importer asks for the file to be fixed before a catalog with skipped rows merges.
            blocked = result.truncated || skipped > 0
            pendingImport = {
                startImport()
                app.storeRepository.importPosCatalog(fileName, document.sourceLabel, result.rows) { outcome ->
                    runOnUiThread {
                        when (outcome) {
                            is CloudResult.Success -> showResult(catalogText(outcome.value.summary) + "\n" + when {
                                outcome.value.cloudSynced -> getString(R.string.pos_import_catalog_store_synced)
                                outcome.value.syncAttempted -> getString(R.string.pos_import_catalog_store_sync_failed, outcome.value.cloudError.orEmpty())
                                else -> getString(R.string.pos_import_catalog_local_only)
                            })
                            is CloudResult.Failure -> showResult(outcome.message)
                        }
                    }
                }
            }
        } else {
            val result = PosCsvImporter.parseStocktake(document, active)
            lines = result.rows.map { "${it.barcode} • ${it.systemQuantity}" }
            skipped = result.skippedRows
            message = result.message
            blocked = result.truncated
            pendingImport = {
                startImport()
                // The callback comes once with the local save and again with the cloud outcome.
                app.storeRepository.importPosInventory(result.rows, fileName) { outcome ->
                    runOnUiThread {
                        when (outcome) {
                            is CloudResult.Success -> showResult(getString(
                                R.string.pos_import_stock_result,
                                outcome.value.totalRows,
                                outcome.value.localStats.matched
                            ) + when {
                                outcome.value.cloudSynced -> getString(R.string.export_pos_cloud_synced_suffix)
                                outcome.value.syncAttempted -> getString(R.string.export_pos_cloud_pending_suffix)
                                else -> getString(R.string.export_pos_local_ready_suffix)
                            })
                            is CloudResult.Failure -> showResult(outcome.message)
                        }
                    }
                }
            }
        }
        previewText.text = buildString {
            append(getString(R.string.pos_import_preview_summary, lines.size, skipped))
            if (message != null) append("\n").append(message)
            lines.take(PREVIEW_ROWS).forEach { append("\n").append(it) }
            if (lines.size > PREVIEW_ROWS) append("\n").append(getString(R.string.pos_import_preview_more, lines.size - PREVIEW_ROWS))
        }
        importButton.text = getString(if (purpose == PosImportPurpose.CATALOG) R.string.pos_import_confirm else R.string.pos_import_replace_stock)
        importButton.isEnabled = lines.isNotEmpty() && !blocked
        importButton.alpha = if (importButton.isEnabled) 1f else 0.45f
    }

    private fun showMapping(document: PosCsvImporter.Document, active: PosCsvImporter.ColumnMapping) {
        mappingBox.removeAllViews()
        val card = sectionCard().apply { addView(titleText(getString(R.string.pos_import_mapping_title), 17f)) }
        val columns = listOf(getString(R.string.pos_import_column_unused)) +
            document.headers.mapIndexed { index, header -> header.ifBlank { "#${index + 1}" } }
        // Same order as the ColumnMapping constructor.
        val spinners = listOf(
            R.string.pos_import_column_barcode to active.barcode,
            R.string.pos_import_column_item_code to active.itemCode,
            R.string.pos_import_column_quantity to active.quantity,
            R.string.pos_import_column_name to active.name,
            R.string.pos_import_column_brand to active.brand,
            R.string.pos_import_column_manufacturer to active.manufacturer,
            R.string.pos_import_column_category to active.category,
            R.string.pos_import_column_unit to active.unit,
            R.string.pos_import_column_external_id to active.externalId,
        ).map { (label, index) ->
            card.addView(mutedText(getString(label), 12f), full(8))
            Spinner(this).apply {
                adapter = listAdapter(columns)
                setSelection(index + 1)
                card.addView(choiceSpinnerField(this), full(4))
            }
        }
        card.addView(primaryButton(getString(R.string.pos_import_mapping_apply)) {
            val picked = spinners.map { it.selectedItemPosition - 1 }
            mapping = PosCsvImporter.ColumnMapping(picked[0], picked[1], picked[2], picked[3], picked[4], picked[5], picked[6], picked[7], picked[8])
            renderPreview()
        }, full(12))
        mappingBox.addView(card)
    }

    private fun startImport() {
        importButton.isEnabled = false
        importButton.alpha = 0.45f
    }

    private fun showResult(text: String) {
        if (isFinishing || isDestroyed) return
        previewText.text = text
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
        refreshStatus()
    }

    private fun catalogText(summary: PosCatalogImportSummary): String = getString(
        R.string.pos_import_catalog_result,
        summary.fileName,
        summary.totalRows,
        summary.matchedProducts,
        summary.itemCodesUpdated,
        summary.detailsFilled,
        summary.waitingForScan
    )

    private fun listAdapter(items: List<String>) =
        ArrayAdapter(this, android.R.layout.simple_spinner_item, items).also {
            it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        }

    private fun full(topDp: Int = 0): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(topDp)
        }

    companion object {
        private const val PREVIEW_ROWS = 5
        private const val XLSX_MIME = "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    }
}
