/*
 * Shows the counted items of one stocktake session, lets the user close or reopen that session,
 * and exports the counts to a spreadsheet. The spreadsheet is either a universal layout or one of
 * three point-of-sale import templates. Each resume reads local counts and the session row on the
 * IO executor, draws them on the UI thread, then asks the store repository for the server summary.
 * A non-null `serverSummary` means server data wins, both for the list on screen and as the source
 * of every export. Otherwise the local lines are used. Spinner selection only enables and labels
 * the export button; the export methods then build rows and hand a writer to
 * `saveStocktakeExport`, which writes off the UI thread.
 */
package id.tellalio.app.ui

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast
import id.tellalio.app.R
import id.tellalio.app.TellaLioApp
import id.tellalio.app.data.StocktakeLocalLine
import id.tellalio.app.data.StocktakeServerLine
import id.tellalio.app.data.StocktakeSession
import id.tellalio.app.export.CellKind
import id.tellalio.app.export.ExportCell
import id.tellalio.app.export.ExportTable
import id.tellalio.app.export.IPos4StocktakePreset
import id.tellalio.app.export.IPos4StocktakeXlsWriter
import id.tellalio.app.export.IPos5StocktakeLine
import id.tellalio.app.export.IPos5StocktakePreset
import id.tellalio.app.export.IPos5StocktakeXlsWriter
import id.tellalio.app.export.KasirPintarStocktakeLine
import id.tellalio.app.export.KasirPintarStocktakePreset
import id.tellalio.app.export.KasirPintarStocktakeXlsWriter
import id.tellalio.app.export.PosPresetRegistry
import id.tellalio.app.export.XlsxWriter
import id.tellalio.app.lookup.CloudResult
import id.tellalio.app.lookup.StocktakeSummary
import id.tellalio.app.util.AppPreferences
import id.tellalio.app.util.BrandColors
import id.tellalio.app.util.ExportStorage
import id.tellalio.app.util.UiTranslator
import id.tellalio.app.util.bodyText
import id.tellalio.app.util.choiceSpinnerField
import id.tellalio.app.util.compactBackButton
import id.tellalio.app.util.dp
import id.tellalio.app.util.horizontalRow
import id.tellalio.app.util.mutedText
import id.tellalio.app.util.primaryButton
import id.tellalio.app.util.secondaryButton
import id.tellalio.app.util.sectionCard
import id.tellalio.app.util.styledInput
import id.tellalio.app.util.titleText
import id.tellalio.app.util.showExportFileActions
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Needs `EXTRA_SESSION_UUID` in the launching intent. `EXTRA_SESSION_NAME` is optional and falls
 * back to a default string. Views are created in `buildUi` and then refilled by the render methods
 * whenever local, server or session data arrives.
 */
class StocktakeSummaryActivity : BaseActivity() {
    private lateinit var app: TellaLioApp

    private lateinit var sessionUuid: String

    private lateinit var sessionName: String

    private lateinit var summaryText: TextView

    private lateinit var rowsBox: LinearLayout

    private lateinit var exportTargetSpinner: Spinner

    private lateinit var exportTargetInfo: TextView

    private lateinit var exportButton: Button

    private lateinit var exportWarehouseCode: EditText

    /**
     * Assigned on the IO thread in `loadSummary` and read on the UI thread. It stays the fallback
     * list whenever the server has nothing to show.
     */
    private var localSummary: List<StocktakeLocalLine> = emptyList()

    /**
     * Null means the local list is shown. It is set only when the server answered and either
     * returned items or there were no local lines to prefer. While it is set, `renderLocal` does
     * nothing.
     */
    private var serverSummary: StocktakeSummary? = null

    private var pendingTable: ExportTable? = null

    /**
     * Last known session state. A null from the database keeps the previous value rather than
     * clearing it.
     */
    private var currentSession: StocktakeSession? = null

    /**
     * Nullable so `renderSessionState` can quietly skip drawing if it runs before `buildUi` has
     * created the box.
     */
    private var sessionBox: LinearLayout? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as TellaLioApp
        // A missing extra becomes an empty string, which the blank check below treats as "no
        // session".
        sessionUuid = intent.getStringExtra(EXTRA_SESSION_UUID).orEmpty()
        sessionName = intent.getStringExtra(EXTRA_SESSION_NAME)
            .orEmpty()
            .ifBlank { getString(R.string.stocktake_default_session_name) }
        // The screen finishes before any view is built. Returning here keeps the lateinit views
        // unset, which is safe because a finish during creation skips resume and so never reaches
        // `loadSummary`.
        if (sessionUuid.isBlank()) {
            finish()
            return
        }
        setContentView(buildUi())
    }

    /**
     * Reloads on every return to the foreground, so counts made on another screen appear without
     * pressing refresh.
     */
    override fun onResume() {
        super.onResume()
        // Called without feedback, so no toast is shown on automatic reloads.
        loadSummary()
    }

    private fun buildUi(): ScrollView {
        val root = ScrollView(this).apply { setBackgroundColor(BrandColors.canvas) }
        val page = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), dp(16), dp(18), dp(28))
        }
        page.addView(horizontalRow().apply {
            addView(compactBackButton { finish() })
            addView(LinearLayout(this@StocktakeSummaryActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(titleText(getString(R.string.stocktake_summary_title), 22f))
                addView(mutedText(sessionName, 12f))
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                leftMargin = dp(10)
            })
        })
        summaryText = bodyText(getString(R.string.stocktake_summary_loading), 13f).also {
            page.addView(it, full(12))
        }
        page.addView(horizontalRow().apply {
            addView(secondaryButton(getString(R.string.stocktake_refresh)) {
                // Only the manual refresh asks for a toast once the server answers.
                loadSummary(showFeedback = true)
            }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        }, full(11))
        page.addView(sectionCard().apply {
            addView(titleText(getString(R.string.stocktake_export_title), 17f))
            addView(bodyText(getString(R.string.stocktake_export_desc), 12f), full(6))

            // Item positions are fixed: 0 is the prompt, 1 universal, 2 iPos 5, 3 iPos 4 and 4
            // Kasir Pintar. `updateStocktakeExportTarget`, `exportSelected` and the preference
            // mapping below all compare against these numbers, so reordering the labels means
            // changing all three.
            exportTargetSpinner = Spinner(this@StocktakeSummaryActivity).apply {
                adapter = ArrayAdapter(
                    this@StocktakeSummaryActivity,
                    android.R.layout.simple_spinner_item,
                    listOf(
                        getString(R.string.export_select_format),
                        getString(R.string.export_format_universal),
                        "iPos 5",
                        "iPos 4",
                        "Kasir Pintar"
                    )
                ).also { it.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item) }
                onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
                        // Fires for the initial selection too, which is what first sets the
                        // button's enabled state and text.
                        updateStocktakeExportTarget()
                    }
                    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
                }
            }
            addView(choiceSpinnerField(exportTargetSpinner), full(8))
            addView(mutedText(getString(R.string.export_choice_hint), 11f), full(5))
            exportTargetInfo = bodyText("", 11f)
            addView(exportTargetInfo, full(5))
            // Prefilled with a default code and hidden. Only verified iPos targets show it, and
            // its trimmed text is passed to their presets.
            exportWarehouseCode = styledInput(getString(R.string.stocktake_pos_warehouse_hint)).apply {
                setText("UTM")
                visibility = View.GONE
            }
            addView(exportWarehouseCode, full(8))
            exportButton = primaryButton(getString(R.string.export_xlsx)) { exportSelected() }
            addView(exportButton, full(10))
            // This runs after the info text, warehouse field and button are assigned, so the
            // listener triggered by `setSelection` can update them.
            val prefs = AppPreferences(this@StocktakeSummaryActivity)
            // Maps the stored point-of-sale name to a spinner position. Any other stored value
            // falls back to the universal position 1. With no stored preference the prompt stays
            // selected and export starts disabled.
            if (prefs.hasPrimaryPosPreference) {
                exportTargetSpinner.setSelection(
                    when (prefs.primaryPos) {
                        "Kasir Pintar" -> 4
                        "iPos 4" -> 3
                        "iPos 5" -> 2
                        else -> 1
                    }
                )
            } else {
                exportTargetSpinner.setSelection(0)
            }
        }, full(12))
        // Item cards from `renderLocal` or `renderServer` go here and are replaced wholesale on
        // each render.
        rowsBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        page.addView(rowsBox, full(14))
        // Filled by `renderSessionState` with either the close button or the closed-session card.
        sessionBox = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        page.addView(sessionBox, full(14))
        root.addView(page)
        return root
    }

    private fun loadSummary(showFeedback: Boolean = false) {
        // Database reads run on the IO executor. Only the fields are written here; all view work
        // happens inside `runOnUiThread`.
        app.ioExecutor.execute {
            val local = app.database.localStocktakeSummary(sessionUuid)
            val session = app.database.getStocktakeSession(sessionUuid)
            localSummary = local
            // Keeps the earlier session if the row is not found, for example while a
            // server-reported session is not stored locally.
            currentSession = session ?: currentSession
            runOnUiThread {
                // The activity may have been closed while the database was read, so its views must
                // not be touched then.
                if (isFinishing || isDestroyed) return@runOnUiThread
                // Local lines are drawn only when no server items are present. Server data already
                // on screen is not swapped back to local on each resume.
                if (serverSummary == null || serverSummary!!.items.isEmpty()) renderLocal(local)
                currentSession?.let { renderSessionState(it) }
                // Started from the UI thread after the local pass, so a server answer always
                // arrives after the local rows have been drawn.
                loadServerSummary(showFeedback)
            }
        }
    }

    private fun loadServerSummary(showFeedback: Boolean) {
        // The callback may arrive on any thread, hence the hop to the UI thread and the same
        // finishing guard.
        app.storeRepository.stocktakeSummary(sessionUuid) { result ->
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                when (result) {
                    is CloudResult.Success -> {
                        // The server's session state replaces whatever the database gave, even
                        // when its item list is empty.
                        currentSession = result.value.session
                        renderSessionState(result.value.session)
                        val items = result.value.items
                        // The server has no items yet but this device has counts, which suggests
                        // they are still waiting to sync. The summary is cleared so `renderLocal`
                        // is allowed to draw, and the summary text is then overwritten with the
                        // waiting message and the local line count.
                        if (items.isEmpty() && localSummary.isNotEmpty()) {
                            serverSummary = null
                            renderLocal(localSummary)
                            summaryText.text = getString(
                                R.string.stocktake_local_waiting_summary,
                                localSummary.size
                            )
                            if (showFeedback) Toast.makeText(
                                this,
                                getString(R.string.stocktake_local_waiting_toast),
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            // Also reached when both lists are empty. `serverSummary` then holds
                            // an empty summary, and `renderServer` shows the no-remote-counts
                            // message.
                            serverSummary = result.value
                            renderServer(result.value)
                            if (showFeedback) Toast.makeText(
                                this,
                                getString(R.string.stocktake_refresh_all_done),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                    is CloudResult.Failure -> if (serverSummary == null) {
                        renderLocal(localSummary)
                        summaryText.text = getString(R.string.stocktake_offline_summary)
                    }
                }
            }
        }
    }

    private fun renderLocal(items: List<StocktakeLocalLine>) {
        // Server data has priority; this guard lets callers invoke it freely without overwriting
        // server rows.
        if (serverSummary != null) return
        rowsBox.removeAllViews()
        summaryText.text = getString(R.string.stocktake_local_summary, items.size)
        if (items.isEmpty()) {
            rowsBox.addView(bodyText(getString(R.string.stocktake_no_local_counts), 13f))
            return
        }
        // Each line shows quantity, unit and scan count, plus system stock and difference when
        // they are known. A line without a name is titled by its barcode instead.
        items.forEachIndexed { index, item ->
            val qty = buildString {
                append(getString(R.string.stocktake_local_qty, format(item.quantityBase), item.baseUnit ?: "unit", item.scanEntries))
                item.systemQuantity?.let { append(getString(R.string.stocktake_system_suffix, format(it))) }
                item.difference?.let { append(getString(R.string.stocktake_difference_suffix, format(it))) }
            }
            rowsBox.addView(
                lineCard(
                    item.name ?: "Barcode ${item.barcode}",
                    listOfNotNull(item.brand, item.itemCode, item.barcode).joinToString(" • "),
                    qty
                ),
                full(if (index == 0) 0 else 8)
            )
        }
    }

    private fun renderServer(summary: StocktakeSummary) {
        rowsBox.removeAllViews()
        val items = summary.items
        // Takes the largest device count of any single item, not a sum. Items counted on 2 and 3
        // devices report 3. An empty list gives 0.
        val devices = items.maxOfOrNull { it.deviceCount } ?: 0
        summaryText.text = getString(R.string.stocktake_server_summary, items.size, devices)
        if (items.isEmpty()) {
            rowsBox.addView(bodyText(getString(R.string.stocktake_no_remote_counts), 13f))
            return
        }
        items.forEachIndexed { index, item ->
            val subtitle = listOfNotNull(item.brand, item.itemCode, item.barcode).joinToString(" • ")
            val qty = buildString {
                append(getString(
                    R.string.stocktake_server_qty,
                    format(item.physicalQuantity),
                    item.baseUnit ?: "unit",
                    item.countEntries,
                    item.deviceCount
                ))
                item.systemQuantity?.let { append(getString(R.string.stocktake_system_suffix, format(it))) }
                item.difference?.let { append(getString(R.string.stocktake_difference_suffix, format(it))) }
            }
            rowsBox.addView(lineCard(item.name, subtitle, qty), full(if (index == 0) 0 else 8))
        }
    }

    private fun lineCard(title: String, subtitle: String, qty: String): LinearLayout =
        sectionCard().apply {
            elevation = 0f
            addView(titleText(title, 15f))
            addView(mutedText(subtitle, 11f), full(4))
            addView(bodyText(qty, 13f).apply { setTextColor(BrandColors.greenDark) }, full(7))
        }

    private fun updateStocktakeExportTarget() {
        // The spinner listener can fire during `buildUi` construction, before this field is
        // assigned, so the method exits early then.
        if (!::exportTargetSpinner.isInitialized) return
        // Spinner position 0 is the "select format" prompt, so options start at 1.
        val option = PosPresetRegistry.stocktakeOptions.getOrNull(exportTargetSpinner.selectedItemPosition - 1)
        // Null covers the prompt at position 0 and any position without a registered option.
        // Export is disabled and the button is dimmed.
        if (option == null) {
            exportTargetInfo.text = getString(R.string.export_choose_format_help)
            exportWarehouseCode.visibility = View.GONE
            exportButton.isEnabled = false
            exportButton.alpha = 0.45f
            exportButton.text = getString(R.string.export_select_format_button)
            return
        }
        exportTargetInfo.text = buildString {
            // Labels whether the option is verified or not enabled, followed by its translated
            // source and note.
            append(getString(if (option.metadata.verified) R.string.export_verified_format else R.string.export_not_enabled))
            append(" • ")
            append(UiTranslator.translate(this@StocktakeSummaryActivity, option.metadata.sourceLabel))
            append("\n")
            append(UiTranslator.translate(this@StocktakeSummaryActivity, option.metadata.note))
        }
        // Universal is usable regardless of the verified flag. The three point-of-sale targets are
        // enabled only when their metadata is verified.
        val universal = exportTargetSpinner.selectedItemPosition == 1
        val ipos5 = exportTargetSpinner.selectedItemPosition == 2 && option.metadata.verified
        val ipos4 = exportTargetSpinner.selectedItemPosition == 3 && option.metadata.verified
        val kasirPintar = exportTargetSpinner.selectedItemPosition == 4 && option.metadata.verified
        // Only the two iPos presets take a warehouse code, so the field is shown just for them.
        exportWarehouseCode.visibility = if (ipos5 || ipos4) View.VISIBLE else View.GONE
        exportButton.isEnabled = universal || ipos5 || ipos4 || kasirPintar
        exportButton.alpha = if (exportButton.isEnabled) 1f else 0.45f
        // An unverified point-of-sale target keeps a disabled button whose text explains that no
        // official template is available.
        exportButton.text = when {
            universal -> getString(R.string.export_xlsx)
            ipos5 -> getString(R.string.export_ipos5_xls)
            ipos4 -> getString(R.string.export_ipos4_xls)
            kasirPintar -> getString(R.string.export_kasir_pintar_stocktake_xls)
            else -> getString(R.string.export_unavailable_official_template)
        }
    }

    private fun exportSelected() {
        // Converts the spinner position to the same zero-based option index used in
        // `updateStocktakeExportTarget`. Unverified targets do not reach this method, because
        // their button is disabled there.
        when (exportTargetSpinner.selectedItemPosition - 1) {
            0 -> exportUniversalXlsx()
            1 -> exportIPos5Xls()
            2 -> exportIPos4Xls()
            3 -> exportKasirPintarXls()
            else -> Toast.makeText(this, getString(R.string.export_select_format_warning), Toast.LENGTH_LONG).show()
        }
    }

    private fun exportUniversalXlsx() {
        // Server rows are used whenever a server summary is held, even an empty one. Local rows
        // are used only when it is null.
        val rows = serverSummary?.items?.map { serverExportRow(it) }
            ?: localSummary.map { localExportRow(it) }
        if (rows.isEmpty()) {
            Toast.makeText(this, getString(R.string.export_no_data), Toast.LENGTH_SHORT).show()
            return
        }
        // The ten headers must stay in the same order as the cells built by `serverExportRow` and
        // `localExportRow`.
        val table = ExportTable(
            sheetName = "Stok Opname",
            headers = listOf("Kode Item", "Barcode", "Nama Barang", "Merek", "Stok Fisik", "Satuan Dasar", "Jumlah Scan", "Jumlah HP", "Stok Sistem", "Selisih"),
            rows = rows
        )
        // The US locale keeps the timestamp digits ASCII, so file names look the same on every
        // device language.
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        // The session name is made file-safe first. For example, a session named "Gudang A #1"
        // becomes "TellaLio_StokOpname_gudang-a-1_" followed by the stamp.
        val fileName = "TellaLio_StokOpname_${safeFileName(sessionName)}_$stamp"
        saveStocktakeExport(
            fileName,
            XLSX_MIME,
            getString(R.string.stocktake_export_label_xlsx)
        ) { output -> XlsxWriter.write(table, output) }
    }

    private fun exportIPos5Xls() {
        val warehouseCode = exportWarehouseCode.text.toString().trim()
        // Server lines give the physical quantity, and local lines give the base quantity. Both
        // lists are built, but only one is used.
        val serverRows = serverSummary?.items?.map {
            IPos5StocktakeLine(it.itemCode, it.barcode, it.physicalQuantity)
        }
        val localRows = localSummary.map {
            IPos5StocktakeLine(it.itemCode, it.barcode, it.quantityBase)
        }
        val lines = serverRows ?: localRows
        if (lines.isEmpty()) {
            Toast.makeText(this, getString(R.string.export_no_data), Toast.LENGTH_SHORT).show()
            return
        }
        // The trimmed warehouse code goes to the preset as typed. An empty field passes an empty
        // string.
        val table = IPos5StocktakePreset.build(lines, warehouseCode)
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val fileName = "TellaLio_Opname_iPos5_${safeFileName(sessionName)}_$stamp"
        saveStocktakeExport(
            fileName,
            "application/vnd.ms-excel",
            getString(R.string.stocktake_export_label_ipos5)
        ) { output ->
            assets.open("ipos5/IMPORT_OPNAME.xls").use { template ->
                IPos5StocktakeXlsWriter.write(table, template, output)
            }
        }
    }

    private fun exportIPos4Xls() {
        val warehouseCode = exportWarehouseCode.text.toString().trim()
        // The iPos 4 export takes the same `IPos5StocktakeLine` input and row sources as iPos 5;
        // only the preset, template and file name differ.
        val serverRows = serverSummary?.items?.map {
            IPos5StocktakeLine(it.itemCode, it.barcode, it.physicalQuantity)
        }
        val localRows = localSummary.map {
            IPos5StocktakeLine(it.itemCode, it.barcode, it.quantityBase)
        }
        val lines = serverRows ?: localRows
        if (lines.isEmpty()) {
            Toast.makeText(this, getString(R.string.export_no_data), Toast.LENGTH_SHORT).show()
            return
        }
        val table = IPos4StocktakePreset.build(lines, warehouseCode)
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val fileName = "TellaLio_Opname_iPos4_${safeFileName(sessionName)}_$stamp"
        saveStocktakeExport(
            fileName,
            "application/vnd.ms-excel",
            getString(R.string.stocktake_export_label_ipos4)
        ) { output ->
            assets.open("ipos4/IMPORT_OPNAME_IPOS_4.xls").use { template ->
                IPos4StocktakeXlsWriter.write(table, template, output)
            }
        }
    }

    private fun exportKasirPintarXls() {
        // The two null arguments are passed for both server and local lines. Quantity comes from
        // the physical count or the local base quantity, as in the other exports.
        val serverRows = serverSummary?.items?.map {
            KasirPintarStocktakeLine(
                it.itemCode,
                it.barcode,
                it.name,
                it.baseUnit,
                null,
                null,
                it.physicalQuantity
            )
        }
        val localRows = localSummary.map {
            KasirPintarStocktakeLine(
                it.itemCode,
                it.barcode,
                it.name,
                it.baseUnit,
                null,
                null,
                it.quantityBase
            )
        }
        val lines = serverRows ?: localRows
        if (lines.isEmpty()) {
            Toast.makeText(this, getString(R.string.export_no_data), Toast.LENGTH_SHORT).show()
            return
        }
        // Unlike the iPos exports, this preset takes no warehouse code.
        val table = KasirPintarStocktakePreset.build(lines)
        val stamp = SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(Date())
        val fileName = "TellaLio_StokOpname_KasirPintar_${safeFileName(sessionName)}_$stamp"
        saveStocktakeExport(
            fileName,
            "application/vnd.ms-excel",
            getString(R.string.stocktake_export_label_kasir_pintar)
        ) { output ->
            assets.open("kasirpintar/TEMPLATE_STOK_OPNAME.xls").use { template ->
                KasirPintarStocktakeXlsWriter.write(table, template, output)
            }
        }
    }

    private fun saveStocktakeExport(
        fileName: String,
        mimeType: String,
        label: String,
        writer: (OutputStream) -> Unit
    ) {
        // File creation and writing run off the UI thread. `runCatching` turns any exception from
        // storage, template opening or the writer into the failure toast instead of a crash.
        app.ioExecutor.execute {
            runCatching { ExportStorage.save(this, "Stok Opname", fileName, mimeType, writer) }
                .onSuccess { saved ->
                    runOnUiThread {
                        Toast.makeText(
                            this,
                            getString(R.string.export_saved_to, saved.relativeFolder),
                            Toast.LENGTH_LONG
                        ).show()
                        // Offers actions on the saved file using the same MIME type and label the
                        // export used.
                        showExportFileActions(this, saved.uri, mimeType, label, saved.relativeFolder)
                    }
                }
                .onFailure { error ->
                    runOnUiThread {
                        Toast.makeText(this, getString(R.string.export_failed, error.message.orEmpty()), Toast.LENGTH_LONG).show()
                    }
                }
        }
    }

    /**
     * One cell per universal header. Quantities go through `format` and are marked as numbers.
     * Unknown system stock or difference becomes an empty text cell rather than a numeric zero.
     */
    private fun serverExportRow(item: StocktakeServerLine): List<ExportCell> = listOf(
        ExportCell(item.itemCode.orEmpty()),
        ExportCell(item.barcode),
        ExportCell(item.name),
        ExportCell(item.brand.orEmpty()),
        ExportCell(format(item.physicalQuantity), CellKind.NUMBER),
        ExportCell(item.baseUnit.orEmpty()),
        ExportCell(item.countEntries.toString(), CellKind.NUMBER),
        ExportCell(item.deviceCount.toString(), CellKind.NUMBER),
        ExportCell(item.systemQuantity?.let(::format).orEmpty(), if (item.systemQuantity != null) CellKind.NUMBER else CellKind.TEXT),
        ExportCell(item.difference?.let(::format).orEmpty(), if (item.difference != null) CellKind.NUMBER else CellKind.TEXT)
    )

    /**
     * Mirrors `serverExportRow` for local lines. Scan entries fill the count column, and the
     * device-count column is always 1.
     */
    private fun localExportRow(item: StocktakeLocalLine): List<ExportCell> = listOf(
        ExportCell(item.itemCode.orEmpty()),
        ExportCell(item.barcode),
        ExportCell(item.name.orEmpty()),
        ExportCell(item.brand.orEmpty()),
        ExportCell(format(item.quantityBase), CellKind.NUMBER),
        ExportCell(item.baseUnit.orEmpty()),
        ExportCell(item.scanEntries.toString(), CellKind.NUMBER),
        ExportCell("1", CellKind.NUMBER),
        ExportCell(item.systemQuantity?.let(::format).orEmpty(), if (item.systemQuantity != null) CellKind.NUMBER else CellKind.TEXT),
        ExportCell(item.difference?.let(::format).orEmpty(), if (item.difference != null) CellKind.NUMBER else CellKind.TEXT)
    )

    private fun confirmClose() {
        app.ioExecutor.execute {
            // The pending count is read on the IO thread. Any unsent count blocks closing.
            val pending = app.database.pendingStocktakeCount(sessionUuid)
            runOnUiThread {
                if (pending > 0) {
                    // Asks for a sync and shows an informational dialog. The user has to try
                    // closing again once the pending count reaches zero.
                    app.syncManager.requestSync()
                    android.app.AlertDialog.Builder(this)
                        .setTitle(getString(R.string.stocktake_pending_title, pending))
                        .setMessage(getString(R.string.stocktake_pending_message))
                        .setPositiveButton(getString(R.string.stocktake_understand), null)
                        .show()
                    return@runOnUiThread
                }
                android.app.AlertDialog.Builder(this)
                    .setTitle(getString(R.string.stocktake_close_title))
                    .setMessage(getString(R.string.stocktake_close_message))
                    .setNegativeButton(getString(R.string.cancel), null)
                    .setPositiveButton(getString(R.string.stocktake_close_action)) { _, _ ->
                        app.storeRepository.closeStocktake(sessionUuid) { result ->
                            runOnUiThread {
                                when (result) {
                                    is CloudResult.Success -> {
                                        currentSession = result.value
                                        renderSessionState(result.value)
                                        Toast.makeText(this, getString(R.string.stocktake_closed_toast), Toast.LENGTH_SHORT).show()
                                        loadSummary()
                                    }
                                    is CloudResult.Failure ->
                                        Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
                                }
                            }
                        }
                    }
                    .show()
            }
        }
    }

    private fun renderSessionState(session: StocktakeSession) {
        // Clears the box and redraws it for the given state, so repeated calls do not stack
        // buttons.
        val box = sessionBox ?: return
        box.removeAllViews()
        if (session.isOpen) {
            box.addView(secondaryButton(getString(R.string.stocktake_close_button)) {
                confirmClose()
            })
        } else {
            box.addView(sectionCard().apply {
                elevation = 0f
                addView(titleText(getString(R.string.stocktake_closed_title), 16f).apply {
                    setTextColor(BrandColors.greenDark)
                })
                // A null close time shows the generic closed text instead of a timestamp.
                val closedTime = session.closedAt?.let(::formatSessionTime)
                val subtitle = if (closedTime != null) {
                    getString(R.string.stocktake_closed_at, closedTime)
                } else {
                    getString(R.string.stocktake_closed_no_time)
                }
                addView(mutedText(subtitle, 12f), full(6))
                addView(secondaryButton(getString(R.string.stocktake_reopen_button)) {
                    confirmReopen()
                }, full(12))
            })
        }
    }

    private fun confirmReopen() {
        android.app.AlertDialog.Builder(this)
            .setTitle(getString(R.string.stocktake_reopen_title))
            .setMessage(getString(R.string.stocktake_reopen_message))
            .setNegativeButton(getString(R.string.cancel), null)
            .setPositiveButton(getString(R.string.stocktake_reopen_action)) { _, _ ->
                app.storeRepository.reopenStocktake(sessionUuid) { result ->
                    runOnUiThread {
                        when (result) {
                            is CloudResult.Success -> {
                                currentSession = result.value
                                renderSessionState(result.value)
                                Toast.makeText(
                                    this,
                                    getString(R.string.stocktake_reopened_toast),
                                    Toast.LENGTH_SHORT
                                ).show()
                                loadSummary()
                            }
                            is CloudResult.Failure ->
                                Toast.makeText(this, result.message, Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
            .show()
    }

    /**
     * `value` is epoch milliseconds, as `Date(Long)` expects, formatted in the device's default
     * locale.
     */
    private fun formatSessionTime(value: Long): String =
        SimpleDateFormat("dd MMM yyyy, HH:mm", Locale.getDefault())
            .format(Date(value))

    /**
     * Lowercases the name, collapses each run of other characters to one dash, trims edge dashes,
     * then keeps 40 characters. "Gudang A #1" becomes "gudang-a-1", while "!!!" collapses to
     * nothing and falls back to "stok-opname". Non-ASCII letters count as other characters.
     */
    private fun safeFileName(value: String): String =
        value.lowercase().replace(Regex("[^a-z0-9]+"), "-").trim('-').take(40).ifBlank { "stok-opname" }

    /**
     * Whole numbers print without decimals: 12.0 gives "12" and -3.0 gives "-3". Other values are
     * rounded to three places and then lose trailing zeros and any trailing point: 2.5 gives
     * "2.5", and 0.0004 rounds to "0.000", which trims to "0". The US locale guarantees the '.'
     * that the trim depends on.
     */
    private fun format(value: Double): String =
        if (value % 1.0 == 0.0) value.toLong().toString()
        else "%.3f".format(Locale.US, value).trimEnd('0').trimEnd('.')

    /**
     * Full-width, wrap-content parameters with an optional top margin in dp, used for nearly every
     * child on this screen.
     */
    private fun full(topDp: Int = 0): LinearLayout.LayoutParams =
        LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
            topMargin = dp(topDp)
        }

    companion object {
        /**
         * The launching screen must put the session id here. A blank or missing value makes
         * `onCreate` finish immediately.
         */
        const val EXTRA_SESSION_UUID = "stocktake_summary_session_uuid"
        const val EXTRA_SESSION_NAME = "stocktake_summary_session_name"
        /**
         * MIME type for the universal .xlsx export. The template exports use the legacy Excel type
         * instead.
         */
        private const val XLSX_MIME =
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
    }
}
