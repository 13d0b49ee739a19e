package id.tellalio.app.scan

import android.os.Looper
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import java.awt.image.BufferedImage
import java.io.File
import java.util.concurrent.Executors
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The camera counting path: camera frame → barcode scanning → retail normalisation, frame after frame. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class CameraBarcodeTest {
    @Test
    fun cameraPictureOfAnEan13IsReadOnEveryFrame() {
        val matrix = MultiFormatWriter().encode("5901234123457", BarcodeFormat.EAN_13, 300, 120)
        val picture = BufferedImage(matrix.width + 40, matrix.height + 40, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until picture.width) for (y in 0 until picture.height) {
            val black = x - 20 in 0 until matrix.width && y - 20 in 0 until matrix.height && matrix[x - 20, y - 20]
            picture.setRGB(x, y, if (black) 0 else 0xFFFFFF)
        }
        val file = File.createTempFile("frame", ".png").apply { deleteOnExit() }
        ImageIO.write(picture, "png", file)
        System.setProperty("tellalio.cameraFrameImage", file.path)

        val owner = object : LifecycleOwner {
            override val lifecycle = LifecycleRegistry(this)
        }
        owner.lifecycle.currentState = Lifecycle.State.RESUMED
        val scanner = BarcodeScanning.getClient(
            BarcodeScannerOptions.Builder().setBarcodeFormats(Barcode.FORMAT_EAN_13, Barcode.FORMAT_UPC_A).build(),
        )
        val found = mutableListOf<Barcode>()
        val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
        val executor = Executors.newSingleThreadExecutor()
        analysis.setAnalyzer(executor) { frame ->
            scanner.process(InputImage.fromMediaImage(frame.image!!, frame.imageInfo.rotationDegrees))
                .addOnSuccessListener { found += it }
                .addOnCompleteListener { frame.close() }
        }
        val provider = ProcessCameraProvider.getInstance(RuntimeEnvironment.getApplication()).get()
        provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, analysis)
        val deadline = System.currentTimeMillis() + 30_000
        while (found.size < 2 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
        provider.unbindAll()
        executor.shutdown()
        scanner.close()

        assertEquals(2, found.size)
        found.forEach { barcode ->
            assertEquals(Barcode.FORMAT_EAN_13, barcode.format)
            assertEquals("5901234123457", RetailBarcodeNormalizer.normalize(barcode.rawValue!!, RetailBarcodeFormat.EAN_13)?.canonicalValue)
            val box = barcode.boundingBox!!
            assertTrue(box.exactCenterX() in 20f..matrix.width + 20f && box.exactCenterY() in 20f..matrix.height + 20f)
        }
    }
}
