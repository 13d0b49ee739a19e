// Stand-in for ML Kit's Barcode (com.google.mlkit:barcode-scanning): one code the scanning stand-in found.
package com.google.mlkit.vision.barcode.common

import android.graphics.Rect

class Barcode internal constructor(val rawValue: String?, val format: Int, val boundingBox: Rect?) {
    companion object {
        const val FORMAT_EAN_13 = 32
        const val FORMAT_EAN_8 = 64
        const val FORMAT_QR_CODE = 256
        const val FORMAT_UPC_A = 512
        const val FORMAT_UPC_E = 1024
    }
}
