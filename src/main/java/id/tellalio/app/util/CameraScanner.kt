package id.tellalio.app.util

import android.view.View
import androidx.activity.ComponentActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import id.tellalio.app.scan.RetailBarcodeFormat
import id.tellalio.app.scan.RetailBarcodeNormalizer
import id.tellalio.app.scan.RetailScanRegionMapper
import java.util.concurrent.Executors

/**
 * The camera of the scan screens (the stocktake screen keeps its own): binds the preview and a frame
 * analysis to [activity] and reads each frame with an ML Kit scanner for the given formats. A frame
 * yields its first value or, with a scan [region], the retail barcode whose center lies in the region
 * closest to its center. Closed with the activity.
 */
class CameraScanner(
    private val activity: ComponentActivity,
    private val previewView: PreviewView,
    private val region: View?,
    format: Int,
    vararg moreFormats: Int,
) {
    private val scanner = BarcodeScanning.getClient(
        BarcodeScannerOptions.Builder().setBarcodeFormats(format, *moreFormats).build(),
    )
    private val executor = Executors.newSingleThreadExecutor()

    init {
        activity.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) {
                scanner.close()
                executor.shutdown()
            }
        })
    }

    /**
     * Frames are dropped while [busy]; [onFrame] gets each read frame's barcode (null when none) and
     * [onReadFailure] a failed read, on the main thread, as does [onStartFailure] a camera that fails to start.
     */
    fun start(busy: () -> Boolean, onStartFailure: () -> Unit, onReadFailure: () -> Unit = {}, onFrame: (String?) -> Unit) {
        val providerFuture = ProcessCameraProvider.getInstance(activity)
        providerFuture.addListener({
            val started = runCatching {
                val provider = providerFuture.get()
                val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
                val analysis = ImageAnalysis.Builder()
                    .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                    .build()
                analysis.setAnalyzer(executor) { image ->
                    val source = image.image
                    if (busy() || source == null) {
                        image.close()
                        return@setAnalyzer
                    }
                    // Rotated frames swap width and height relative to the preview.
                    val rotated = image.imageInfo.rotationDegrees == 90 || image.imageInfo.rotationDegrees == 270
                    val width = if (rotated) image.height else image.width
                    val height = if (rotated) image.width else image.height
                    // ML Kit reads the frame until completion, so the proxy is closed only then.
                    scanner.process(InputImage.fromMediaImage(source, image.imageInfo.rotationDegrees))
                        .addOnSuccessListener { barcodes ->
                            onFrame(
                                if (region != null) retailCandidate(barcodes, region, width, height)
                                else barcodes.firstNotNullOfOrNull { it.rawValue?.trim()?.takeIf(String::isNotBlank) },
                            )
                        }
                        .addOnFailureListener { onReadFailure() }
                        .addOnCompleteListener { image.close() }
                }
                provider.unbindAll()
                provider.bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            }
            if (started.isFailure) onStartFailure()
        }, ContextCompat.getMainExecutor(activity))
    }

    // Picks the retail barcode inside the scan region that lies closest to its center.
    private fun retailCandidate(barcodes: List<Barcode>, region: View, imageWidth: Int, imageHeight: Int): String? {
        if (imageWidth <= 0 || imageHeight <= 0 || previewView.width <= 0 || previewView.height <= 0) return null
        // The preview fills the frame from its origin, so region bounds are preview coordinates.
        val targetCenterX = (region.left + region.right) / 2f
        val targetCenterY = (region.top + region.bottom) / 2f
        return barcodes.mapNotNull { barcode ->
            val raw = barcode.rawValue?.trim()?.takeIf(String::isNotEmpty) ?: return@mapNotNull null
            val format = when (barcode.format) {
                Barcode.FORMAT_EAN_13 -> RetailBarcodeFormat.EAN_13
                Barcode.FORMAT_EAN_8 -> RetailBarcodeFormat.EAN_8
                Barcode.FORMAT_UPC_A -> RetailBarcodeFormat.UPC_A
                Barcode.FORMAT_UPC_E -> RetailBarcodeFormat.UPC_E
                else -> return@mapNotNull null
            }
            val normalized = RetailBarcodeNormalizer.normalize(raw, format) ?: return@mapNotNull null
            val box = barcode.boundingBox ?: return@mapNotNull null
            val center = RetailScanRegionMapper.centerCrop(
                box.exactCenterX(), box.exactCenterY(), imageWidth, imageHeight, previewView.width, previewView.height,
            ) ?: return@mapNotNull null
            if (center.x !in region.left.toFloat()..region.right.toFloat() ||
                center.y !in region.top.toFloat()..region.bottom.toFloat()
            ) return@mapNotNull null
            val dx = center.x - targetCenterX
            val dy = center.y - targetCenterY
            normalized.canonicalValue to dx * dx + dy * dy
        }.minByOrNull { it.second }?.first
    }
}
