/*
 * Reads item code and weight from an EAN-13 barcode whose first two digits equal the configured
 * prefix. It returns null on any mismatch.
 */
package id.tellalio.app.scan

object VariableWeightBarcodeParser {
    fun parse(
        barcode: String,
        configuredPrefix: String,
    ): VariableWeightBarcode? {
        val prefix = configuredPrefix.trim()
        // The trimmed prefix must be exactly two digits starting with 2, so "2" or "30" yields
        // null.
        if (!prefix.matches(Regex("^2[0-9]$"))) return null

        val normalized = RetailBarcodeNormalizer
            .normalize(barcode.trim(), RetailBarcodeFormat.EAN_13)
            ?.canonicalValue
            ?: return null
        if (!normalized.startsWith(prefix)) return null

        // EAN-13 layout: 2-digit prefix, 5-digit item code, 5-digit weight in grams, check digit.
        val itemCode = normalized.substring(2, 7)
        // A zero or non-numeric weight gives null. The digits 01250 become 1250 grams, or 1.25 kg.
        val grams = normalized.substring(7, 12).toIntOrNull()?.takeIf { it > 0 } ?: return null
        return VariableWeightBarcode(
            itemCode = itemCode,
            kilograms = grams / 1000.0,
        )
    }
}
