package id.tellalio.app.scan

object GlobalBarcodeEligibility {
    fun canonicalGtin(value: String): String? {
        val trimmed = value.trim()
        val format = when (trimmed.length) {
            8 -> RetailBarcodeFormat.EAN_8
            12 -> RetailBarcodeFormat.UPC_A
            13 -> RetailBarcodeFormat.EAN_13
            else -> return null
        }
        // EAN-13 prefixes 20–29 and UPC-A number system 2 (EAN-13 prefix 02) are GS1 in-store
        // numbers, so they are not globally unique.
        return RetailBarcodeNormalizer.normalize(trimmed, format)?.canonicalValue
            ?.takeUnless { it.length == 13 && (it.first() == '2' || it.startsWith("02")) }
    }
}
