/*
 * Builds the ordered list of catalog keys for a barcode with no repeats: the trimmed input, its
 * storage aliases, and zero-padded or zero-stripped forms for digit-only codes.
 */
package id.tellalio.app.lookup

import id.tellalio.app.scan.RetailBarcodeNormalizer

object OfflineCatalogKeyResolver {
    fun keys(barcode: String): List<String> {
        val trimmed = barcode.trim()
        if (trimmed.isEmpty()) {
            return emptyList()
        }

        return linkedSetOf<String>().also { values ->
            values += trimmed
            values += RetailBarcodeNormalizer.storageAliases(trimmed)

            if (trimmed.all(Char::isDigit)) {
                // For example, 036000291452 also adds 0036000291452. The linked set drops repeats
                // and keeps the first position of each key.
                if (trimmed.length == 12) {
                    values += "0$trimmed"
                }
                if (trimmed.length == 13 && trimmed.startsWith('0')) {
                    values += trimmed.substring(1)
                }
            }
        }.toList()
    }
}
