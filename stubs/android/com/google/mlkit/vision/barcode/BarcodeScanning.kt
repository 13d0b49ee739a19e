// Stand-in for ML Kit's BarcodeScanning (com.google.mlkit:barcode-scanning): makes scanner clients.
package com.google.mlkit.vision.barcode

object BarcodeScanning {
    @JvmStatic
    fun getClient(options: BarcodeScannerOptions): BarcodeScanner = BarcodeScanner(options)
}
