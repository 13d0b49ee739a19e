package id.tellalio.app.ui

import android.Manifest
import android.app.AlertDialog
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.os.SystemClock
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider

import com.google.mlkit.vision.barcode.common.Barcode

import id.tellalio.app.R
import id.tellalio.app.TellaLioApp
import id.tellalio.app.data.CatalogRepository
import id.tellalio.app.data.Product
import id.tellalio.app.data.UnknownProductIdentityValidator
import id.tellalio.app.lookup.LookupResult
import id.tellalio.app.ocr.PackagingOcrService
import id.tellalio.app.scan.RetailScanGate
import id.tellalio.app.scan.VariableWeightBarcode
import id.tellalio.app.scan.VariableWeightBarcodeParser
import id.tellalio.app.util.AppPreferences
import id.tellalio.app.util.BrandColors
import id.tellalio.app.util.CameraScanner
import id.tellalio.app.util.Feedback
import id.tellalio.app.util.bodyText
import id.tellalio.app.util.compactBackButton
import id.tellalio.app.util.dp
import id.tellalio.app.util.horizontalRow
import id.tellalio.app.util.secondaryButton
import id.tellalio.app.util.styledInput
import id.tellalio.app.util.titleText

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Scans products into the catalog: each accepted barcode goes through the repository's lookup
 * chain; a found product is saved and can be reviewed, an unknown one is saved and its name and
 * brand are asked for. The camera and scan region work as in StocktakeScanActivity.
 */
class ScanActivity : BaseActivity() {
    private lateinit var app: TellaLioApp
    private lateinit var scanGate: RetailScanGate
    private lateinit var camera: CameraScanner
    private lateinit var statsText: TextView
    private lateinit var resultPanel: LinearLayout
    private lateinit var previewView: PreviewView
    private lateinit var scanRegionView: View
    private lateinit var cameraFeedbackTitle: TextView
    private lateinit var cameraFeedbackDetail: TextView

    /** One barcode in flight at a time; the analyzer drops frames while it is set. */
    private val processing = AtomicBoolean(false)
    /** The delayed release that ends the current result; touched on the UI thread only. */
    private var pendingRelease: Runnable? = null
    private var photoFile: File? = null
    private var onPhotoTaken: ((File?) -> Unit)? = null

    private val cameraPermission = registerForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            startCamera()
        } else {
            Toast.makeText(this, getString(R.string.scan_camera_permission), Toast.LENGTH_LONG).show()
        }
    }

    private val takePhoto = registerForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val file = photoFile
        if (!taken || file == null || file.length() == 0L) file?.delete()
        onPhotoTaken?.invoke(file?.takeIf { it.isFile })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        app = application as TellaLioApp
        scanGate = AppPreferences(this).scannerSensitivity.createGate()
        setContentView(buildUi())
        camera = CameraScanner(
            this, previewView, scanRegionView, Barcode.FORMAT_EAN_13, Barcode.FORMAT_EAN_8, Barcode.FORMAT_UPC_A, Barcode.FORMAT_UPC_E,
        )
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            startCamera()
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    override fun onResume() {
        super.onResume()
        // A barcode locked before the screen was left may be scanned again on return.
        scanGate.reset()
        refreshStats()
    }

    private fun buildUi(): LinearLayout = LinearLayout(this).also { root ->
        root.orientation = LinearLayout.VERTICAL
        root.setPadding(dp(14), dp(12), dp(14), dp(12))
        root.setBackgroundColor(BrandColors.canvas)

        root.addView(horizontalRow().apply {
            addView(compactBackButton { finish() })
            addView(LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                addView(titleText("Scan Barang", 21f))
                statsText = bodyText("Memuat statistik…", 12f)
                addView(statsText)
            }, LinearLayout.LayoutParams(0, WRAP_CONTENT, 1f).apply { leftMargin = dp(9) })
        })

        root.addView(FrameLayout(this).apply {
            setBackgroundColor(Color.BLACK)
            previewView = PreviewView(context).apply {
                implementationMode = PreviewView.ImplementationMode.COMPATIBLE
                scaleType = PreviewView.ScaleType.FILL_CENTER
            }
            addView(previewView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
            scanRegionView = View(context).apply { setBackgroundResource(R.drawable.scan_region_background) }
            addView(
                scanRegionView,
                FrameLayout.LayoutParams(MATCH_PARENT, dp(150), Gravity.CENTER).apply {
                    leftMargin = dp(28)
                    rightMargin = dp(28)
                },
            )
            // The region is 150dp tall and centered: the hint sits above it, the feedback below.
            addView(overlayText(getString(R.string.scan_camera_position_hint), 14f).apply {
                setPadding(dp(10), dp(5), dp(10), dp(5))
                setBackgroundResource(R.drawable.scan_hint_background)
                translationY = -dp(101).toFloat()
            }, FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT, Gravity.CENTER))
            val feedback = LinearLayout(context).apply {
                orientation = LinearLayout.VERTICAL
                gravity = Gravity.CENTER
                setPadding(dp(14), dp(7), dp(14), dp(7))
                setBackgroundResource(R.drawable.scan_hint_background)
                translationY = dp(109).toFloat()
            }
            cameraFeedbackTitle = overlayText("", 13f).apply { setTypeface(typeface, Typeface.BOLD) }
            cameraFeedbackDetail = overlayText("", 17f).apply { setTypeface(typeface, Typeface.BOLD) }
            feedback.addView(cameraFeedbackTitle)
            feedback.addView(cameraFeedbackDetail)
            addView(
                feedback,
                FrameLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT, Gravity.CENTER).apply {
                    leftMargin = dp(30)
                    rightMargin = dp(30)
                },
            )
        }, LinearLayout.LayoutParams(MATCH_PARENT, 0, 1f).apply { topMargin = dp(8) })

        resultPanel = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(14), dp(11), dp(14), dp(11))
            setBackgroundResource(R.drawable.panel_background)
        }
        root.addView(resultPanel, full(9))
        showReady()
    }

    private fun overlayText(text: String, size: Float) = TextView(this).apply {
        this.text = text
        setTextColor(Color.WHITE)
        textSize = size
        gravity = Gravity.CENTER
        includeFontPadding = false
    }

    private fun startCamera() = camera.start({ processing.get() }, ::showCameraStartFailure, { Feedback.error(this) }) { barcode ->
        // Empty frames go to the gate too: it releases a barcode once it is gone.
        val decision = scanGate.onFrame(barcode, SystemClock.elapsedRealtime())
        if (decision is RetailScanGate.Decision.Accept && processing.compareAndSet(false, true)) {
            handleBarcode(decision.barcode)
        }
    }

    private fun showCameraStartFailure() {
        if (isFinishing || isDestroyed) return
        Feedback.error(this)
        Toast.makeText(this, getString(R.string.scan_camera_start_failed), Toast.LENGTH_LONG).show()
        updateCameraFeedback(getString(R.string.scan_camera_failed_title), getString(R.string.scan_camera_start_failed))
    }

    private fun handleBarcode(barcode: String) {
        runOnUiThread { showStatus(getString(R.string.scan_camera_found), barcode) }
        val weight = VariableWeightBarcodeParser.parse(barcode, AppPreferences(this).variableWeightPrefix)
        if (weight != null) {
            showWeightItem(weight)
            return
        }
        app.repository.resolveBarcode(barcode) { resolution ->
            when (resolution) {
                is CatalogRepository.ScanResolution.Duplicate -> {
                    refreshStats()
                    runOnUiThread { showDuplicate(resolution.product) }
                }
                // The callback runs on the lookup executor; saving belongs on the IO executor.
                is CatalogRepository.ScanResolution.Lookup -> app.ioExecutor.execute { saveLookup(resolution.result) }
            }
        }
    }

    private fun saveLookup(result: LookupResult) {
        // The store's product limit, as the client last received it, applies to new barcodes only.
        val store = app.storeRepository.cachedStore()
        val limit = store?.maxProducts
        if (limit != null && store.productsUsed >= limit && app.repository.findByBarcode(result.barcode) == null) {
            runOnUiThread { showTrialLimit(result.barcode) }
            return
        }
        // An unknown barcode is kept as a nameless row, so a later scan may look it up online.
        val product = app.repository.saveFromLookup(result)
        refreshStats()
        runOnUiThread {
            if (result is LookupResult.Found) {
                Feedback.success(this)
                showProduct(product.name ?: product.barcode, product, result)
            } else {
                promptIdentity(product)
            }
        }
    }

    private fun showWeightItem(weight: VariableWeightBarcode) {
        app.ioExecutor.execute {
            val product = app.repository.getByItemCode(weight.itemCode)
            runOnUiThread {
                val error = when {
                    product == null -> getString(R.string.scan_weight_item_not_found, weight.itemCode)
                    !product.unit.equals("kg", ignoreCase = true) -> getString(R.string.scan_weight_requires_kg)
                    else -> null
                }
                if (product != null && error == null) {
                    Feedback.success(this)
                    showProduct(getString(R.string.scan_weight_title), product, null, "${weight.kilograms} kg")
                } else {
                    Feedback.error(this)
                    Toast.makeText(this, error.orEmpty(), Toast.LENGTH_LONG).show()
                    release(900)
                }
            }
        }
    }

    private fun showDuplicate(product: Product) {
        Feedback.error(this)
        showProduct(getString(R.string.scan_duplicate_title), product, null)
    }

    private fun showTrialLimit(barcode: String) {
        Feedback.error(this)
        showStatus(getString(R.string.scan_camera_trial_short), barcode)
        AlertDialog.Builder(this)
            .setTitle(getString(R.string.scan_trial_title))
            .setMessage(getString(R.string.scan_trial_message))
            .setPositiveButton(getString(R.string.close), null)
            .setOnDismissListener { release(0) }
            .show()
    }

    /** Shows a result that stays in the panel until the next scan; found ones can be reviewed. */
    private fun showProduct(title: String, product: Product, found: LookupResult.Found?, extra: String? = null) {
        resultPanel.removeAllViews()
        resultPanel.addView(titleText(title, 16f))
        resultPanel.addView(
            bodyText(
                listOfNotNull(product.name?.takeIf { it != title }, extra, product.brand, product.barcode, product.itemCode)
                    .joinToString(" • "),
                12f,
            ),
        )
        if (found != null) {
            resultPanel.addView(secondaryButton("Edit") { reviewFound(found) }, full(6))
        }
        updateCameraFeedback(title, extra ?: product.name ?: product.barcode)
        release(900, keepPanel = true)
    }

    private fun reviewFound(found: LookupResult.Found) {
        // A result still waiting to release the scanner stays held for the review; a scan in flight wins.
        val pending = pendingRelease
        if (pending != null) {
            resultPanel.removeCallbacks(pending)
            pendingRelease = null
        } else if (!processing.compareAndSet(false, true)) {
            return
        }
        val layout = dialogLayout()
        layout.addView(bodyText(getString(R.string.scan_edit_result_desc), 12f))
        val nameInput = styledInput("Nama barang").apply { setText(found.name) }
        val brandInput = styledInput("Merek / brand (opsional)").apply { setText(found.brand.orEmpty()) }
        layout.addView(nameInput, full(9))
        layout.addView(brandInput, full(6))
        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.scan_edit_result_title))
            .setView(layout)
            .setNegativeButton(getString(R.string.cancel), null)
            .setPositiveButton(getString(R.string.save), null)
            .setOnDismissListener { release(0, keepPanel = true) }
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val name = nameInput.text.toString().trim()
                if (name.isEmpty()) {
                    nameInput.error = getString(R.string.scan_name_required)
                    return@setOnClickListener
                }
                val reviewed = found.copy(name = name, brand = brandInput.text.toString().trim().ifEmpty { null })
                dialog.dismiss()
                app.ioExecutor.execute {
                    val product = app.repository.saveReviewedLookup(reviewed)
                    runOnUiThread { showProduct(product.name ?: product.barcode, product, reviewed) }
                }
            }
        }
        dialog.show()
    }

    private fun promptIdentity(product: Product) {
        updateCameraFeedback(getString(R.string.scan_unknown_title), product.barcode)
        val layout = dialogLayout()
        layout.addView(titleText(product.barcode, 15f))
        layout.addView(bodyText(getString(R.string.scan_unknown_desc), 12f), full(4))
        val nameInput = styledInput(getString(R.string.scan_name_required_hint))
        val brandInput = styledInput(getString(R.string.scan_brand_required_hint))
        val brandless = CheckBox(this).apply {
            text = getString(R.string.scan_no_brand)
            setOnCheckedChangeListener { _, checked -> brandInput.isEnabled = !checked }
        }
        val photoStatus = bodyText(getString(R.string.scan_photo_not_taken), 12f)
        var evidencePath: String? = null
        layout.addView(nameInput, full(9))
        layout.addView(brandInput, full(6))
        layout.addView(brandless)
        layout.addView(secondaryButton(getString(R.string.scan_photo_button)) {
            takePackagingPhoto(product.barcode, photoStatus, nameInput, brandInput) { evidencePath = it }
        }, full(6))
        layout.addView(photoStatus, full(4))

        val dialog = AlertDialog.Builder(this)
            .setTitle(getString(R.string.scan_unknown_title))
            .setView(layout)
            .setCancelable(false)
            .setNegativeButton(getString(R.string.cancel)) { _, _ ->
                // The barcode stays in the catalog without a name, to be completed later.
                showProduct(product.barcode, product, null, getString(R.string.scan_name_missing))
            }
            .setPositiveButton(getString(R.string.scan_save_continue), null)
            .create()
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener {
                val identity = UnknownProductIdentityValidator.validate(
                    nameInput.text?.toString(),
                    brandInput.text?.toString(),
                    brandless.isChecked,
                )
                nameInput.error = identity.nameError
                brandInput.error = identity.brandError
                if (!identity.isValid) return@setOnClickListener
                dialog.dismiss()
                app.ioExecutor.execute {
                    val saved = app.repository.saveManualUnknown(
                        product.barcode,
                        identity.name,
                        identity.brand,
                        brandless.isChecked,
                        evidencePath,
                    )
                    refreshStats()
                    runOnUiThread {
                        Feedback.success(this)
                        showProduct(saved.name ?: saved.barcode, saved, null)
                    }
                }
            }
        }
        dialog.show()
        nameInput.requestFocus()
    }

    /** Takes a packaging photo into filesDir/evidence and reads it with the packaging OCR. */
    private fun takePackagingPhoto(
        barcode: String,
        status: TextView,
        nameInput: EditText,
        brandInput: EditText,
        onEvidence: (String) -> Unit,
    ) {
        val directory = File(filesDir, "evidence").apply { mkdirs() }
        val file = File(directory, "${barcode}_${System.currentTimeMillis()}.jpg")
        photoFile = file
        onPhotoTaken = { taken ->
            if (taken == null) {
                status.text = getString(R.string.scan_photo_failed)
            } else {
                onEvidence(taken.path)
                status.text = getString(R.string.scan_photo_reading)
                app.ioExecutor.execute {
                    PackagingOcrService(this).use { ocr ->
                        ocr.readCandidates(taken.path) { result ->
                            runOnUiThread {
                                status.text = result.fold({ candidates ->
                                    candidates.productNameCandidates.firstOrNull()?.let(nameInput::setText)
                                    candidates.brandCandidates.firstOrNull()?.let(brandInput::setText)
                                    candidates.rawText
                                }, { getString(R.string.scan_photo_ocr_failed, it.message.orEmpty()) })
                            }
                        }
                    }
                }
            }
        }
        status.text = getString(R.string.scan_taking_photo)
        takePhoto.launch(FileProvider.getUriForFile(this, "$packageName.fileprovider", file))
    }

    private fun refreshStats() {
        app.ioExecutor.execute {
            val stats = app.repository.stats()
            runOnUiThread {
                statsText.text = getString(
                    R.string.scan_stats_format,
                    stats.total,
                    stats.recognized,
                    stats.unknown,
                    stats.duplicateScans,
                )
            }
        }
    }

    private fun showReady() {
        resultPanel.removeAllViews()
        resultPanel.addView(titleText(getString(R.string.scan_ready), 17f))
        resultPanel.addView(bodyText(getString(R.string.scan_ready_desc), 12f))
        updateCameraFeedback(getString(R.string.scan_camera_ready), getString(R.string.scan_camera_ready_detail))
    }

    private fun showStatus(title: String, barcode: String) {
        updateCameraFeedback(title, barcode)
        resultPanel.removeAllViews()
        resultPanel.addView(titleText(barcode, 16f))
        resultPanel.addView(bodyText(title, 12f))
    }

    private fun updateCameraFeedback(title: String, detail: String) {
        cameraFeedbackTitle.text = title.trim().replace('\n', ' ').take(70)
        cameraFeedbackDetail.text = detail.trim().replace('\n', ' ').take(90)
    }

    /** Resumes scanning after the delay; the panel keeps its result or returns to ready. */
    private fun release(milliseconds: Long, keepPanel: Boolean = false) {
        val release = Runnable {
            pendingRelease = null
            processing.set(false)
            if (!keepPanel) showReady()
        }
        pendingRelease = release
        resultPanel.postDelayed(release, milliseconds)
    }

    private fun dialogLayout() = LinearLayout(this).apply {
        orientation = LinearLayout.VERTICAL
        setPadding(dp(18), 0, dp(18), 0)
    }

    private fun full(top: Int = 0) =
        LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = dp(top) }
}
