/*
 * Runs a stocktake count for one session by reading EAN and UPC barcodes from the back camera and
 * recording each accepted code as a count in the local database. Frames go through ML Kit on a
 * single camera thread; the code closest to the center of the on-screen scan region is passed to a
 * scan gate, and an accepted code is resolved to a product and saved. The AtomicBoolean
 * `processing` lets only one count or undo run at a time: a scan, bulk add or undo must win it
 * with compareAndSet, and releaseAfter or releaseNow clears it once the save, dialog or error is
 * done. Variable-weight codes are looked up by item code and counted in kilograms. Other codes go
 * through the repository's quick capture and are then counted as one (auto mode) or after a typed
 * quantity (manual mode). Each finished count updates the result panel, the camera overlay and the
 * progress line.
 */
package id.tellalio.app.ui

import android.Manifest
import android.app.AlertDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.view.inputmethod.InputMethodManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat

import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage

import id.tellalio.app.R
import id.tellalio.app.TellaLioApp
import id.tellalio.app.data.CatalogRepository
import id.tellalio.app.data.Product
import id.tellalio.app.data.UnitCatalog
import id.tellalio.app.data.UnknownProductIdentityValidator
import id.tellalio.app.lookup.LookupResult
import id.tellalio.app.scan.RetailBarcodeFormat
import id.tellalio.app.scan.RetailBarcodeNormalizer
import id.tellalio.app.scan.RetailScanGate
import id.tellalio.app.scan.RetailScanRegionMapper
import id.tellalio.app.scan.VariableWeightBarcodeParser
import id.tellalio.app.util.AppPreferences
import id.tellalio.app.util.BrandColors
import id.tellalio.app.util.Feedback
import id.tellalio.app.util.bodyText
import id.tellalio.app.util.compactBackButton
import id.tellalio.app.util.dp
import id.tellalio.app.util.horizontalRow
import id.tellalio.app.util.primaryButton
import id.tellalio.app.util.secondaryButton
import id.tellalio.app.util.styledInput
import id.tellalio.app.util.titleText

import java.math.BigDecimal
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * The session UUID extra is required. Lateinit views are assigned in buildUi and the scanner and
 * executor in onCreate, so code that can run before those finish, or after an early finish, checks
 * isInitialized first.
 */
class StocktakeScanActivity : BaseActivity() {
    private lateinit var app: TellaLioApp
    private lateinit var scanGate: RetailScanGate
    private lateinit var scanner: BarcodeScanner
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Key for every stocktake write, undo lookup and summary query in this screen.
     */
    private lateinit var sessionUuid: String
    private lateinit var sessionName: String
    private lateinit var sessionText: TextView
    private lateinit var progressText: TextView
    private lateinit var resultPanel: LinearLayout
    private lateinit var previewView: PreviewView
    private lateinit var scanRegionView: View
    private lateinit var cameraHintText: TextView
    private lateinit var cameraFeedbackTitle: TextView
    private lateinit var cameraFeedbackQuantity: TextView
    private lateinit var addQuantityButton: Button
    private lateinit var modeSwitch: Switch
    /**
     * The product from the last successful count, set on the UI thread after its save; bulk add
     * counts it again, and stays unavailable while this is null.
     */
    private var lastProduct: Product? = null
    /**
     * True from the moment a scan, bulk add or undo claims it until a release clears it; the
     * analyzer drops frames and other paths refuse to start while it is set.
     */
    private val processing = AtomicBoolean(false)

    /**
     * The squared distance from the scan region's center, in preview pixels; it is enough for
     * ranking, so no square root is taken.
     */
    private data class Candidate(val barcode: String, val distanceSquared: Float)

    /**
     * Registered as a field initializer because activity result launchers must be registered
     * before the activity starts. A denial only shows a toast; the camera is not requested again.
     */
    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            startCamera()
        } else {
            Toast.makeText(
                this,
                getString(R.string.stocktake_count_camera_permission),
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as TellaLioApp
        // The gate is built once from the stored sensitivity, so a changed setting applies only
        // when the screen is opened again.
        scanGate = AppPreferences(this).scannerSensitivity.createGate()
        // Missing extras become empty strings; a blank name falls back to the default session
        // label.
        sessionUuid = intent.getStringExtra(EXTRA_SESSION_UUID).orEmpty()
        sessionName = intent.getStringExtra(EXTRA_SESSION_NAME).orEmpty()
            .ifBlank { "Stok Opname" }

        // Without a session there is nothing to count against. The early finish skips creating the
        // executor and scanner, which is why onDestroy checks them.
        if (sessionUuid.isBlank()) {
            finish()
            return
        }

        // A single thread, so analyzer callbacks never overlap one another.
        cameraExecutor = Executors.newSingleThreadExecutor()
        // Limited to the four retail formats that selectRetailCandidate maps to
        // RetailBarcodeFormat; any other format would be dropped there anyway.
        scanner = BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder()
                .setBarcodeFormats(
                    Barcode.FORMAT_EAN_13,
                    Barcode.FORMAT_EAN_8,
                    Barcode.FORMAT_UPC_A,
                    Barcode.FORMAT_UPC_E,
                )
                .build(),
        )

        // buildUi must run first because refreshProgress and the camera callbacks write to the
        // views it assigns.
        setContentView(buildUi())
        refreshProgress()
        requestOrStartCamera()
    }

    /**
     * Stacks the header, progress line, mode switch, camera frame with overlays, result panel and
     * action buttons vertically.
     */
    private fun buildUi(): LinearLayout = LinearLayout(this).also { root ->
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(dp(14), dp(12), dp(14), dp(12))
        root.setBackgroundColor(BrandColors.canvas)

        root.addView(horizontalRow().apply {
            addView(compactBackButton { finish() })
            val title = LinearLayout(this@StocktakeScanActivity).apply {
                orientation = LinearLayout.VERTICAL
                addView(titleText("Hitung Stok", 21f))
                sessionText = bodyText(sessionName, 12f)
                addView(sessionText)
            }
            addView(title, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = dp(9) })
        })

        progressText = bodyText(getString(R.string.stocktake_preparing_count), 12f)
        root.addView(progressText, full(6))

        root.addView(horizontalRow().apply {
            addView(bodyText(getString(R.string.stocktake_mode_label), 12f), LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f))
            // Each toggle is saved to preferences at once, so the next visit opens in the same
            // mode.
            modeSwitch = Switch(context).apply {
                isChecked = AppPreferences(context).stocktakeAutoMode
                text = getString(R.string.stocktake_mode_auto)
                setOnCheckedChangeListener { _, checked ->
                    AppPreferences(context).stocktakeAutoMode = checked
                    text = getString(
                        if (checked) R.string.stocktake_mode_auto else R.string.stocktake_mode_manual,
                    )
                    // applyCountModeUi touches views that buildUi creates later, so the listener
                    // calls it only once both exist.
                    if (::cameraHintText.isInitialized && ::addQuantityButton.isInitialized) {
                        applyCountModeUi()
                    }
                }
            }
            addView(modeSwitch)
        }, full(5))

        // Weight 1 gives the camera frame all the vertical space the other rows leave free.
        root.addView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            previewView = PreviewView(context).apply {
                implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                scaleType = PreviewView.ScaleType.FILL_CENTER
            }
            addView(previewView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            // Both the preview and this region are children of the same frame, and the preview
            // fills it from the origin. The region's left, top, right and bottom are therefore
            // already in preview coordinates, which selectRetailCandidate relies on.
            scanRegionView = View(context).apply {
                setBackgroundResource(R.drawable.scan_region_background)
            }
            addView(
                scanRegionView,
                FrameLayout.LayoutParams(MATCH_PARENT, dp(150), android.view.Gravity.CENTER).apply {
                    leftMargin = dp(28)
                    rightMargin = dp(28)
                },
            )
            cameraHintText = TextView(context).apply {
                text = getString(R.string.stocktake_camera_auto_hint)
                setTextColor(Color.WHITE)
                textSize = 14f
                gravity = android.view.Gravity.CENTER
                setPadding(dp(10), dp(5), dp(10), dp(5))
                setBackgroundResource(R.drawable.scan_hint_background)
                // The region is 150dp tall and centered, so its top edge is 75dp above center;
                // moving the hint's center 101dp up places it above the region.
                translationY = -dp(101).toFloat()
            }
            addView(
                cameraHintText,
                FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, android.view.Gravity.CENTER),
            )

            val feedback = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = android.view.Gravity.CENTER
                setPadding(dp(14), dp(7), dp(14), dp(7))
                setBackgroundResource(R.drawable.scan_hint_background)
                // The region's bottom edge is 75dp below center, so 109dp places the feedback box
                // beneath it.
                translationY = dp(109).toFloat()
            }
            cameraFeedbackTitle = TextView(context).apply {
                setTextColor(Color.WHITE)
                textSize = 13f
                gravity = android.view.Gravity.CENTER
                setTypeface(typeface, Typeface.BOLD)
                includeFontPadding = false
            }
            cameraFeedbackQuantity = TextView(context).apply {
                setTextColor(Color.WHITE)
                textSize = 19f
                gravity = android.view.Gravity.CENTER
                setTypeface(typeface, Typeface.BOLD)
                includeFontPadding = false
            }
            feedback.addView(cameraFeedbackTitle)
            feedback.addView(cameraFeedbackQuantity, LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
                topMargin = dp(2)
            })
            addView(
                feedback,
                FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, android.view.Gravity.CENTER).apply {
                    leftMargin = dp(30)
                    rightMargin = dp(30)
                },
            )
        }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { topMargin = dp(8) })

        // Besides showing results, this view carries the delayed release posted by releaseAfter.
        resultPanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(11), dp(14), dp(11))
            setBackgroundResource(R.drawable.panel_background)
        }
        // showReady reads modeSwitch, so it can run here only because the switch was built above.
        showReady()
        root.addView(resultPanel, full(9))

        root.addView(horizontalRow().apply {
            addView(
                secondaryButton("Rekap") {
                    startActivity(
                        Intent(this@StocktakeScanActivity, StocktakeSummaryActivity::class.java).apply {
                            putExtra(StocktakeSummaryActivity.EXTRA_SESSION_UUID, sessionUuid)
                            putExtra(StocktakeSummaryActivity.EXTRA_SESSION_NAME, sessionName)
                        },
                    )
                },
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f),
            )
            // Visible only in auto mode, where applyCountModeUi shows it.
            addQuantityButton = primaryButton(
                getString(R.string.stocktake_add_quantity_button),
            ) {
                bulkAddDialog()
            }
            addView(
                addQuantityButton,
                LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = dp(8) },
            )
        }, full(8))
        root.addView(secondaryButton(getString(R.string.stocktake_undo_button)) {
            undoLastCount()
        }, full(7))
        // Runs last, once cameraHintText and addQuantityButton both exist.
        applyCountModeUi()
    }

    /**
     * If permission is already granted the camera starts now; otherwise the launcher's callback
     * starts it after the grant.
     */
    private fun requestOrStartCamera() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            startCamera()
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    private fun startCamera() {
        val providerFuture = ProcessCameraProvider.getInstance(this)
        // The listener runs on the main executor, so binding to the lifecycle and failure feedback
        // happen on the UI thread.
        providerFuture.addListener({
            // If the provider future fails, the failure is shown and nothing is bound.
            val providerResult = runCatching { providerFuture.get() }
            if (providerResult.isFailure) {
                showCameraStartFailure()
                return@addListener
            }

            val provider = providerResult.getOrThrow()

            val preview = Preview.Builder().build().also {
                it.setSurfaceProvider(previewView.surfaceProvider)
            }
            // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is busy and keeps only
            // the newest one waiting.
            val analysis = ImageAnalysis.Builder()
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build()
            analysis.setAnalyzer(cameraExecutor) { image ->
                if (processing.get()) {
                    image.close()
                    return@setAnalyzer
                }
                // A proxy without an underlying image cannot be analyzed, so it is closed and
                // skipped.
                val source = image.image
                if (source == null) {
                    image.close()
                    return@setAnalyzer
                }
                // Rotated frames swap width and height relative to the preview.
                val sourceWidth = if (
                    image.imageInfo.rotationDegrees == 90 ||
                    image.imageInfo.rotationDegrees == 270
                ) {
                    image.height
                } else {
                    image.width
                }
                // Example: a 640x480 buffer with rotationDegrees 90 gives sourceWidth 480 and
                // sourceHeight 640.
                val sourceHeight = if (
                    image.imageInfo.rotationDegrees == 90 ||
                    image.imageInfo.rotationDegrees == 270
                ) {
                    image.width
                } else {
                    image.height
                }
                // The rotation is passed along so detection works on the upright frame, and the
                // swapped size above is what box coordinates are mapped against.
                val input = InputImage.fromMediaImage(
                    source,
                    image.imageInfo.rotationDegrees,
                )
                // Task listeners added without an executor run on the main thread, so the view
                // geometry read in selectRetailCandidate and the gate call happen there.
                scanner.process(input)
                    .addOnSuccessListener { barcodes ->
                        val barcode = selectRetailCandidate(
                            barcodes = barcodes,
                            imageWidth = sourceWidth,
                            imageHeight = sourceHeight,
                        )
                        // Every frame's result goes to the gate with monotonic time, including
                        // null when nothing usable is in the region; only an Accept leads to a
                        // count.
                        val decision = scanGate.onFrame(barcode, SystemClock.elapsedRealtime())
                        // Even an accepted code is dropped if another path already holds the flag.
                        if (decision is RetailScanGate.Decision.Accept &&
                            processing.compareAndSet(false, true)
                        ) {
                            resolveAndCount(decision.barcode)
                        }
                    }
                    .addOnFailureListener { runOnUiThread { Feedback.error(this) } }
                    .addOnCompleteListener { image.close() }
            }

            val cameraResult = runCatching {
                // unbindAll first, so a second startCamera call replaces the use cases instead of
                // adding more.
                provider.unbindAll()
                provider.bindToLifecycle(
                    this,
                    CameraSelector.DEFAULT_BACK_CAMERA,
                    preview,
                    analysis,
                )
            }
            if (cameraResult.isFailure) {
                showCameraStartFailure()
            }
        }, ContextCompat.getMainExecutor(this))
    }

    private fun showCameraStartFailure() {
        // Camera callbacks can arrive after the screen is closing, so no toast or haptic is given
        // then. The overlay text is set only if the views exist.
        if (isFinishing || isDestroyed) return
        Feedback.error(this)
        Toast.makeText(this, getString(R.string.scan_camera_start_failed), Toast.LENGTH_LONG).show()
        if (::cameraFeedbackTitle.isInitialized) {
            cameraFeedbackTitle.text = getString(R.string.scan_camera_failed_title)
            cameraFeedbackQuantity.text = getString(R.string.scan_camera_start_failed)
        }
    }

    /**
     * Called once the flag has been won. The weight branches end by counting or by a delayed
     * release, and the dialogs end by counting or by releaseNow; SavedPending only updates the
     * status and keeps the flag held.
     */
    private fun resolveAndCount(barcode: String) {
        runOnUiThread { showLoading(barcode) }
        val prefs = AppPreferences(this)
        // Variable-weight codes are checked first, using the configured prefix. A non-null result
        // carries an item code and a weight in kilograms.
        val parsed = VariableWeightBarcodeParser.parse(
            barcode,
            prefs.variableWeightPrefix,
        )
        if (parsed != null) {
            // The item-code lookup runs on the I/O executor, and its result is handled back on the
            // UI thread.
            app.ioExecutor.execute {
                val product = app.repository.getByItemCode(parsed.itemCode)
                runOnUiThread {
                    if (product == null) {
                        Feedback.error(this)
                        Toast.makeText(
                            this,
                            getString(R.string.scan_weight_item_not_found, parsed.itemCode),
                            Toast.LENGTH_LONG,
                        ).show()
                        // The flag stays held for 900 ms, so frames are dropped while the error
                        // toast is up.
                        releaseAfter(900)
                    } else if (!product.unit.equals("kg", ignoreCase = true)) {
                        Feedback.error(this)
                        Toast.makeText(
                            this,
                            getString(R.string.scan_weight_requires_kg),
                            Toast.LENGTH_LONG,
                        ).show()
                        releaseAfter(900)
                    } else {
                        countProduct(product, parsed.kilograms)
                    }
                }
            }
            return
        }

        // Duplicate, SavedResolved and Enriched each carry a product that is counted the same way.
        // NeedsIdentification asks the user for a name first.
        app.repository.quickCapture(barcode) { resolution ->
            runOnUiThread {
                when (resolution) {
                    is CatalogRepository.QuickCaptureResolution.Duplicate ->
                        handleResolvedProduct(resolution.product)
                    is CatalogRepository.QuickCaptureResolution.SavedResolved ->
                        handleResolvedProduct(resolution.product)
                    is CatalogRepository.QuickCaptureResolution.SavedPending ->
                        showLoading(
                            barcode,
                            "Barcode tersimpan • mengenali produk…",
                        )
                    is CatalogRepository.QuickCaptureResolution.Enriched ->
                        handleResolvedProduct(resolution.product)
                    is CatalogRepository.QuickCaptureResolution.NeedsIdentification -> {
                        // The reason shown in the identity dialog: the lookup's own error message,
                        // or a fixed text for not found or incomplete identity.
                        val reason = when (val lookup = resolution.lookupResult) {
                            is LookupResult.Error -> lookup.message
                            is LookupResult.NotFound ->
                                "Produk belum ada di katalog."
                            is LookupResult.Found ->
                                "Identitas produk belum lengkap."
                        }
                        promptIdentity(resolution.product, reason)
                    }
                }
            }
        }
    }

    private fun handleResolvedProduct(product: Product) {
        // Auto mode records one unit per scan; manual mode opens a quantity dialog and keeps the
        // flag held until it closes.
        if (modeSwitch.isChecked) countProduct(product, 1.0) else promptManualQuantity(product)
    }

    /**
     * The dialog cannot be dismissed by back or outside touch. Cancel releases the flag and a
     * valid save counts, so the flag is not left held.
     */
    private fun promptManualQuantity(product: Product) {
        val label = product.name ?: product.barcode
        updateCameraFeedback(label, getString(R.string.stocktake_camera_manual_waiting))
        val input = styledInput(
            this,
            getString(R.string.stocktake_manual_quantity_hint),
            decimal = true,
            multiline = true,
        )

        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.stocktake_manual_quantity_title))
            .setMessage(
                getString(
                    R.string.stocktake_manual_quantity_message,
                    product.name ?: product.barcode,
                ),
            )
            .setView(input)
            .setCancelable(false)
            .setNegativeButton(getString(R.string.stocktake_cancel_count)) { _, _ ->
                releaseNow()
            }
            .setPositiveButton(getString(R.string.stocktake_manual_save), null)
            .create()
        // The save listener is replaced after show, so invalid input keeps the dialog open; the
        // default button handler would dismiss it.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                // A comma is read as a decimal point: "2,5" becomes 2.5. Empty, non-numeric, zero
                // and negative values are rejected.
                val quantity = input.text.toString()
                    .replace(',', '.')
                    .toDoubleOrNull()
                if (quantity == null || quantity <= 0) {
                    input.error = getString(R.string.stocktake_qty_positive)
                    input.requestFocus()
                    return@setOnClickListener
                }
                dialog.dismiss()
                countProduct(product, quantity)
            }
        }
        dialog.show()
        input.requestFocus()
        // The keyboard request is posted so it runs after the dialog has attached and focused the
        // field.
        input.post {
            getSystemService(InputMethodManager::class.java)
                ?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun countProduct(product: Product, quantity: Double) {
        // Every caller must have set the processing flag first: the scan and bulk-add paths win
        // it through compareAndSet. Without it this returns silently and nothing is recorded.
        if (!processing.get()) return

        // The unit falls back to Product.DEFAULT_UNIT. The product's own conversion is used only
        // if UnitCatalog accepts it; otherwise the default for that unit and dimension applies.
        val unit = product.unit ?: Product.DEFAULT_UNIT
        val conversion = product.conversionToBase.takeIf(UnitCatalog::isValidConversion)
            ?: UnitCatalog.defaultConversion(unit, product.unitDimension)
        app.ioExecutor.execute {
            // Writes the count, asks for a sync, then re-reads the summary on the same thread, so
            // the total shown includes this count.
            app.database.addStocktakeCount(
                sessionUuid,
                product,
                product.barcode,
                quantity,
                unit,
                conversion,
            )
            app.syncManager.requestSync()
            val summary = app.database.localStocktakeSummary(sessionUuid)
                .firstOrNull { it.barcode == product.barcode }
            runOnUiThread {
                lastProduct = product
                Feedback.success(this)
                // Whole numbers drop the decimal part: 3.0 shows "+3", while 2.5 shows "+2.5".
                val formatted = if (quantity % 1.0 == 0.0) quantity.toLong().toString() else quantity.toString()
                // The package label wins over the unit; with no label, unit "pcs" shows as "PCS".
                val unitLabel = product.packageLabel
                    ?: unit.uppercase(Locale.ROOT)
                showCounted(
                    product = product,
                    amount = "+$formatted $unitLabel",
                    quantityBase = summary?.quantityBase,
                    scanEntries = summary?.scanEntries,
                )
                refreshProgress()
                // feedbackOverlay keeps the counted result on screen instead of resetting to
                // ready; scanning resumes 330 ms later.
                releaseAfter(330, feedbackOverlay = true)
            }
        }
    }

    /**
     * Asks for a name and brand for a barcode the catalog could not identify. Ticking the
     * brandless box disables the brand field. The flag from the scan stays held until save or
     * cancel.
     */
    private fun promptIdentity(product: Product, reason: String) {
        val layout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(18), 0, dp(18), 0)
        }
        val nameInput = styledInput(this, "Nama barang", decimal = false)
        val brandInput = styledInput(this, "Merek", decimal = false)
        val brandless = CheckBox(this).apply {
            text = "Tanpa merek"
            setOnCheckedChangeListener { _, checked -> brandInput.isEnabled = !checked }
        }
        layout.addView(
            bodyText(getString(R.string.stocktake_identity_required, reason), 12f),
        )
        layout.addView(nameInput, full(9))
        layout.addView(brandInput, full(6))
        layout.addView(brandless)

        val dialog = AlertDialog.Builder(this)
            .setTitle(product.barcode)
            .setView(layout)
            .setCancelable(false)
            .setNegativeButton(getString(R.string.stocktake_cancel_count)) { _, _ -> releaseNow() }
            .setPositiveButton(getString(R.string.stocktake_save_count), null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val identity = UnknownProductIdentityValidator.validate(
                    nameInput.text?.toString(),
                    brandInput.text?.toString(),
                    brandless.isChecked,
                )
                // Null errors clear earlier messages. The dialog stays open until the validator
                // accepts the input.
                nameInput.error = identity.nameError
                brandInput.error = identity.brandError
                if (!identity.isValid) return@setOnClickListener

                // The saved product then follows the same auto or manual path as a resolved scan.
                val saved = app.repository.saveManualUnknown(
                    product.barcode,
                    identity.name,
                    identity.brand,
                    brandless.isChecked,
                )
                dialog.dismiss()
                handleResolvedProduct(saved)
            }
        }
        dialog.show()
        nameInput.requestFocus()
        nameInput.post {
            getSystemService(InputMethodManager::class.java)
                ?.showSoftInput(nameInput, InputMethodManager.SHOW_IMPLICIT)
        }
    }

    private fun bulkAddDialog() {
        // Bulk add needs a product that has already been counted; before the first count it only
        // shows a hint.
        val product = lastProduct ?: run {
            Toast.makeText(
                this,
                getString(R.string.stocktake_add_qty_scan_first),
                Toast.LENGTH_LONG,
            ).show()
            return
        }
        // Quantities use the same comma-to-dot parsing and positive-only rule as the manual
        // dialog.
        val input = styledInput(this, "Contoh: 5", decimal = true, multiline = true)
        AlertDialog.Builder(this)
            .setTitle(
                getString(
                    R.string.stocktake_add_qty_title,
                    product.name ?: product.barcode,
                ),
            )
            .setMessage(getString(R.string.stocktake_add_qty_desc))
            .setView(input)
            .setNegativeButton(getString(R.string.cancel), null)
            .setPositiveButton(getString(R.string.stocktake_add_action)) { _, _ ->
                val quantity = input.text.toString().replace(',', '.').toDoubleOrNull()
                if (quantity == null || quantity <= 0) {
                    Toast.makeText(
                        this,
                        getString(R.string.stocktake_qty_positive),
                        Toast.LENGTH_SHORT,
                    ).show()
                } else if (!processing.compareAndSet(false, true)) {
                    // A scanned count still being resolved or saved holds the flag; bulk add waits
                    // for it like undo does.
                    Toast.makeText(
                        this,
                        getString(R.string.stocktake_wait_count),
                        Toast.LENGTH_SHORT,
                    ).show()
                } else {
                    // countProduct returns early while the flag is clear; it was won above before
                    // counting the last product again.
                    countProduct(product, quantity)
                }
            }
            .show()
    }

    private fun undoLastCount() {
        // Claims the flag so an undo cannot overlap a scan, bulk add or another undo.
        if (!processing.compareAndSet(false, true)) {
            Toast.makeText(
                this,
                getString(R.string.stocktake_wait_count),
                Toast.LENGTH_SHORT,
            ).show()
            return
        }
        app.ioExecutor.execute {
            val last = app.database.lastUndoableStocktakeCount(sessionUuid)
            // With nothing to undo, the flag is released right away.
            if (last == null) {
                runOnUiThread {
                    Toast.makeText(
                        this,
                        getString(R.string.stocktake_no_undo),
                        Toast.LENGTH_SHORT,
                    ).show()
                    releaseNow()
                }
                return@execute
            }
            // The product is null when the count has no product id or the id is not found; the
            // undo is still written under the stored barcode.
            val product = last.productId?.let { app.repository.get(it) }
            // Undo is recorded as a negative count that references the original mutation.
            val undoResult = runCatching {
                // Reverses the stored quantity with the same unit and conversion: a count of 2.5
                // is undone by -2.5.
                app.database.addStocktakeCount(
                    sessionUuid,
                    product,
                    last.barcode,
                    -last.quantity,
                    last.unitCode,
                    last.conversionToBase,
                    "UNDO:${last.clientMutationId}",
                )
            }
            undoResult.onSuccess {
                app.syncManager.requestSync()
                runOnUiThread {
                    Feedback.success(this)
                    resultPanel.removeAllViews()
                    resultPanel.addView(titleText("Hitungan terakhir dibatalkan", 16f))
                    resultPanel.addView(bodyText(product?.name ?: last.barcode, 12f))
                    refreshProgress()
                    // The undo message stays for 450 ms before showReady replaces it and scanning
                    // resumes.
                    releaseAfter(450)
                }
            }.onFailure { throwable ->
                runOnUiThread {
                    Toast.makeText(
                        this,
                        getString(
                            R.string.stocktake_undo_failed,
                            throwable.message.orEmpty(),
                        ),
                        Toast.LENGTH_LONG,
                    ).show()
                    // A failed write releases at once; the toast shows the exception message, or
                    // nothing if it has none.
                    releaseNow()
                }
            }
        }
    }

    /**
     * The first number is the sum of scan entries over all summary rows, and the second is the
     * number of rows: rows with 3 and 2 entries give 5 and 2.
     */
    private fun refreshProgress() {
        app.ioExecutor.execute {
            val summary = app.database.localStocktakeSummary(sessionUuid)
            val scans = summary.sumOf { it.scanEntries }
            runOnUiThread {
                progressText.text = getString(
                    R.string.stocktake_scan_stats,
                    scans,
                    summary.size,
                )
            }
        }
    }

    private fun showReady() {
        resultPanel.removeAllViews()
        // The ready texts on both the panel and the overlay depend on the current mode.
        val autoMode = modeSwitch.isChecked
        resultPanel.addView(titleText(getString(R.string.stocktake_ready_title), 17f))
        resultPanel.addView(
            bodyText(
                getString(
                    if (autoMode) R.string.stocktake_ready_auto_desc else R.string.stocktake_ready_manual_desc,
                ),
                12f,
            ),
        )
        updateCameraFeedback(
            getString(
                if (autoMode) R.string.stocktake_camera_auto_ready else R.string.stocktake_camera_manual_ready,
            ),
            getString(
                if (autoMode) R.string.stocktake_camera_auto_quantity_ready
                else R.string.stocktake_camera_manual_quantity_ready,
            ),
        )
    }

    /**
     * Shows the barcode and status on both the overlay and the panel while a code is resolved.
     */
    private fun showLoading(barcode: String, status: String = "Mengenali barang…") {
        updateCameraFeedback(status, barcode)
        resultPanel.removeAllViews()
        resultPanel.addView(titleText(barcode, 16f))
        resultPanel.addView(bodyText(status, 12f))
    }

    /**
     * The title joins the amount with the product name or barcode. The subtitle shows brand and
     * barcode, leaving out a null brand.
     */
    private fun showCounted(
        product: Product,
        amount: String,
        quantityBase: Double?,
        scanEntries: Int?,
    ) {
        resultPanel.removeAllViews()
        resultPanel.addView(
            titleText(
                "$amount • ${product.name ?: product.barcode}",
                16f,
            ),
        )
        resultPanel.addView(
            bodyText(
                listOfNotNull(product.brand, product.barcode).joinToString(" • "),
                12f,
            ),
        )
        // Empty when there is no summary row, so the mode strings get a blank total.
        val baseTotal = quantityBase?.let { formatNumber(it) }.orEmpty()
        // Totals are shown in the base unit, falling back to the unit and then to the default.
        val baseUnit = product.baseUnit ?: product.unit ?: Product.DEFAULT_UNIT
        // Auto mode shows the scan count and total when a summary row exists, and otherwise just
        // the added amount. Manual mode shows only the total.
        val localTotal = if (modeSwitch.isChecked) {
            scanEntries?.let {
                getString(R.string.stocktake_camera_auto_total, it, baseTotal, baseUnit)
            } ?: amount
        } else {
            getString(R.string.stocktake_camera_manual_total, baseTotal, baseUnit)
        }
        updateCameraFeedback(product.name ?: product.barcode, localTotal)
    }

    private fun updateCameraFeedback(title: String, quantity: String) {
        // Can be called before the overlay is built, in which case nothing is set.
        if (!::cameraFeedbackTitle.isInitialized || !::cameraFeedbackQuantity.isInitialized) return
        // Text is trimmed, line breaks become spaces, and lengths are capped at 70 and 90
        // characters to keep the overlay compact.
        cameraFeedbackTitle.text = title.trim().replace('\n', ' ').take(70)
        cameraFeedbackQuantity.text = quantity.trim().replace('\n', ' ').take(90)
    }

    private fun applyCountModeUi() {
        val autoMode = modeSwitch.isChecked
        cameraHintText.text = getString(
            if (autoMode) R.string.stocktake_camera_auto_hint else R.string.stocktake_camera_manual_hint,
        )
        addQuantityButton.visibility = if (autoMode) View.VISIBLE else View.GONE
        // The panel resets only when idle, so switching modes during a count keeps the loading or
        // counted view.
        if (!processing.get()) {
            showReady()
        }
    }

    /**
     * The flag is cleared only after the delay, so frames arriving in between are dropped. Without
     * feedbackOverlay the ready view also returns.
     */
    private fun releaseAfter(milliseconds: Long, feedbackOverlay: Boolean = false) {
        resultPanel.postDelayed({
            processing.set(false)
            if (!feedbackOverlay) {
                showReady()
            }
        }, milliseconds)
    }

    private fun releaseNow() {
        // Clears the flag and resets the panel at once, used after a cancel or failure.
        processing.set(false)
        showReady()
    }

    /**
     * Whole values lose the decimal part (12.0 gives "12"). Others go through BigDecimal.valueOf
     * to drop trailing zeros without exponent notation, so 1.250 gives "1.25".
     */
    private fun formatNumber(value: Double): String =
        if (value % 1.0 == 0.0) {
            value.toLong().toString()
        } else {
            BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
        }

    // Picks the retail barcode inside the scan region that lies closest to its center.
    private fun selectRetailCandidate(
        barcodes: List<Barcode>,
        imageWidth: Int,
        imageHeight: Int,
    ): String? {
        // Returns null until the frame, the preview and the region all have a size, so frames
        // before layout select nothing.
        if (imageWidth <= 0 || imageHeight <= 0 ||
            previewView.width <= 0 || previewView.height <= 0 ||
            !::scanRegionView.isInitialized
        ) return null

        // The region's center in preview coordinates, which the candidates are measured against.
        val targetCenterX = (scanRegionView.left + scanRegionView.right) / 2f
        val targetCenterY = (scanRegionView.top + scanRegionView.bottom) / 2f

        return barcodes
            .mapNotNull { barcode ->
                val raw = barcode.rawValue?.trim()?.takeIf(String::isNotEmpty) ?: return@mapNotNull null
                val format = when (barcode.format) {
                    Barcode.FORMAT_EAN_13 -> RetailBarcodeFormat.EAN_13
                    Barcode.FORMAT_EAN_8 -> RetailBarcodeFormat.EAN_8
                    Barcode.FORMAT_UPC_A -> RetailBarcodeFormat.UPC_A
                    Barcode.FORMAT_UPC_E -> RetailBarcodeFormat.UPC_E
                    else -> return@mapNotNull null
                }
                // The normalizer can reject a value; the canonical value it returns is what gets
                // counted.
                val normalized = RetailBarcodeNormalizer.normalize(raw, format)
                    ?: return@mapNotNull null
                val box = barcode.boundingBox ?: return@mapNotNull null
                // Maps the box center from image to preview coordinates using the center crop that
                // matches the preview's FILL_CENTER scale; a null result drops the code.
                val detectedCenter = RetailScanRegionMapper.centerCrop(
                    box.exactCenterX(),
                    box.exactCenterY(),
                    imageWidth,
                    imageHeight,
                    previewView.width,
                    previewView.height,
                ) ?: return@mapNotNull null
                // Only codes whose mapped center lies inside the region bounds, edges included,
                // stay in the list.
                if (detectedCenter.x !in scanRegionView.left.toFloat()..scanRegionView.right.toFloat() ||
                    detectedCenter.y !in scanRegionView.top.toFloat()..scanRegionView.bottom.toFloat()
                ) return@mapNotNull null

                val dx = detectedCenter.x - targetCenterX
                val dy = detectedCenter.y - targetCenterY
                // Example: with the region center at (100, 100) and a detected center at (103,
                // 96), the distance is 9 + 16 = 25. On a tie, minByOrNull keeps the first.
                Candidate(normalized.canonicalValue, dx * dx + dy * dy)
            }
            .minByOrNull(Candidate::distanceSquared)
            ?.barcode
    }

    /**
     * Full-width layout params with a top margin given in dp.
     */
    private fun full(top: Int = 0) =
        LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(top) }

    override fun onDestroy() {
        // Guarded because onCreate can finish before the scanner and executor are created.
        if (::scanner.isInitialized) scanner.close()
        if (::cameraExecutor.isInitialized) cameraExecutor.shutdown()
        super.onDestroy()
    }

    /**
     * Intent extra keys that callers use to pass the session to this screen.
     */
    companion object {
        const val EXTRA_SESSION_UUID = "stocktake_session_uuid"
        const val EXTRA_SESSION_NAME = "stocktake_session_name"
    }
}
