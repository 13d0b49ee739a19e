// Stand-in for ML Kit's BarcodeScanner (com.google.mlkit:barcode-scanning): decodes an InputImage with
// ZXing (com.google.zxing:core) on its own thread; the Task reports on the main looper.
package com.google.mlkit.vision.barcode

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.NotFoundException
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.multi.GenericMultipleBarcodeReader
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException

class BarcodeScanner internal constructor(options: BarcodeScannerOptions) {
    private val hints = mapOf(
        DecodeHintType.POSSIBLE_FORMATS to options.formats.mapNotNull { format -> FORMATS.entries.find { it.value == format }?.key },
        DecodeHintType.TRY_HARDER to true,
    )
    private val worker = Executors.newSingleThreadExecutor { Thread(it, "barcode-stand-in").apply { isDaemon = true } }

    fun process(image: InputImage): Task<List<Barcode>> {
        val task = Task<List<Barcode>>()
        try {
            worker.execute {
                try {
                    task.succeed(decode(image))
                } catch (error: Exception) {
                    task.fail(error)
                }
            }
        } catch (error: RejectedExecutionException) {
            task.fail(IllegalStateException("BarcodeScanner is closed", error))
        }
        return task
    }

    fun close() {
        worker.shutdown()
    }

    private fun decode(image: InputImage): List<Barcode> {
        val source = PlanarYUVLuminanceSource(image.luminance, image.width, image.height, 0, 0, image.width, image.height, false)
        val results = try {
            GenericMultipleBarcodeReader(MultiFormatReader()).decodeMultiple(BinaryBitmap(HybridBinarizer(source)), hints)
        } catch (_: NotFoundException) {
            emptyArray()
        }
        return results.mapNotNull { result ->
            val format = FORMATS[result.barcodeFormat] ?: return@mapNotNull null
            val points = result.resultPoints.orEmpty().filterNotNull()
            val box = if (points.isEmpty()) null else Rect(
                points.minOf { it.x }.toInt() - BOX_MARGIN,
                points.minOf { it.y }.toInt() - BOX_MARGIN,
                points.maxOf { it.x }.toInt() + BOX_MARGIN,
                points.maxOf { it.y }.toInt() + BOX_MARGIN,
            )
            Barcode(result.text, format, box)
        }
    }

    private companion object {
        /** 1D results carry points on the scan row only; the box gets a few pixels around them. */
        const val BOX_MARGIN = 4

        /**
         * Only five formats are mapped, so in this stub any other requested format is ignored and
         * any other decoded format is dropped, unlike ML Kit, which also reads formats such as
         * Code 128, Code 39, Data Matrix and PDF417.
         */
        val FORMATS = mapOf(
            BarcodeFormat.EAN_13 to Barcode.FORMAT_EAN_13,
            BarcodeFormat.EAN_8 to Barcode.FORMAT_EAN_8,
            BarcodeFormat.QR_CODE to Barcode.FORMAT_QR_CODE,
            BarcodeFormat.UPC_A to Barcode.FORMAT_UPC_A,
            BarcodeFormat.UPC_E to Barcode.FORMAT_UPC_E,
        )
    }
}
