// Stand-in for ML Kit's InputImage (com.google.mlkit:vision-common): the upright grey picture of a
// camera frame, which the barcode scanning stand-in decodes.
package com.google.mlkit.vision.common

import android.media.Image

class InputImage private constructor(internal val width: Int, internal val height: Int, internal val luminance: ByteArray) {
    companion object {
        /** Reads the Y plane (with its row and pixel strides) and turns it [rotationDegrees] clockwise to upright. */
        @JvmStatic
        fun fromMediaImage(image: Image, rotationDegrees: Int): InputImage {
            require(rotationDegrees in setOf(0, 90, 180, 270)) { "Invalid rotation: $rotationDegrees" }
            val plane = image.planes[0]
            val buffer = plane.buffer
            val width = image.width
            val height = image.height
            val turned = rotationDegrees == 90 || rotationDegrees == 270
            val outWidth = if (turned) height else width
            val luminance = ByteArray(width * height)
            for (y in 0 until height) {
                for (x in 0 until width) {
                    val (tx, ty) = when (rotationDegrees) {
                        90 -> height - 1 - y to x
                        180 -> width - 1 - x to height - 1 - y
                        270 -> y to width - 1 - x
                        else -> x to y
                    }
                    luminance[ty * outWidth + tx] = buffer.get(y * plane.rowStride + x * plane.pixelStride)
                }
            }
            return InputImage(outWidth, if (turned) width else height, luminance)
        }
    }
}
