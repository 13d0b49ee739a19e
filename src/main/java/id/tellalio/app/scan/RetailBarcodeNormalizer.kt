/*
 * Validates retail barcode digits and turns them into a canonical GTIN. EAN-13 and EAN-8 values
 * stay as they are, while UPC-A and expanded UPC-E values get a leading zero to become thirteen
 * digits. Every path checks the mod-10 check digit through calculateCheckDigit, and storageAliases
 * gives the lookup keys for a canonical value.
 */
package id.tellalio.app.scan

object RetailBarcodeNormalizer {
    fun normalize(raw: String, format: RetailBarcodeFormat): NormalizedRetailBarcode? {
        val rawValue = raw.trim()
        if (rawValue.isEmpty() || rawValue.any { !it.isDigit() }) return null
        val canonical = when (format) {
            RetailBarcodeFormat.EAN_13 -> rawValue.takeIf { it.length == 13 && hasValidGtinCheckDigit(rawValue) }
            RetailBarcodeFormat.EAN_8 -> rawValue.takeIf { it.length == 8 && hasValidGtinCheckDigit(rawValue) }
            // For example, 036000291452 becomes 0036000291452.
            RetailBarcodeFormat.UPC_A -> rawValue.takeIf { it.length == 12 && hasValidGtinCheckDigit(rawValue) }?.let { "0$it" }
            RetailBarcodeFormat.UPC_E -> expandUpcE(rawValue)?.takeIf { hasValidGtinCheckDigit(it) }?.let { "0$it" }
        } ?: return null
        return NormalizedRetailBarcode(canonical, rawValue, format)
    }

    fun storageAliases(canonicalValue: String): List<String> {
        val canonical = canonicalValue.trim()
        // A thirteen-digit value with a leading zero also answers to its twelve-digit UPC-A form,
        // so both keys are returned.
        return if (canonical.length == 13 && canonical.first() == '0' && canonical.all(Char::isDigit)) {
            listOf(canonical, canonical.drop(1))
        } else {
            listOf(canonical)
        }
    }

    fun hasValidGtinCheckDigit(value: String): Boolean {
        if (value.length !in setOf(8, 12, 13, 14) || value.any { !it.isDigit() }) return false
        return calculateCheckDigit(value.dropLast(1)) == value.last().digitToInt()
    }

    private fun calculateCheckDigit(body: String): Int {
        var sum = 0
        var weight = 3
        // Weights alternate 3, 1, 3 starting from the rightmost body digit; for the body
        // 03600029145 the sum is 58, giving check digit 2.
        for (index in body.indices.reversed()) {
            sum += body[index].digitToInt() * weight
            weight = if (weight == 3) 1 else 3
        }
        // The outer modulo maps a sum that is already a multiple of ten to 0 rather than 10.
        return (10 - sum % 10) % 10
    }

    private fun expandUpcE(value: String): String? {
        if (value.length != 8 || value.any { !it.isDigit() }) return null
        val numberSystem = value[0]
        if (numberSystem != '0' && numberSystem != '1') return null
        // Rebuilds the eleven-digit UPC-A body from the packed digits according to value[6]; for
        // example, 04252614 expands to 042100005264.
        val expanded = when (value[6]) {
            '0', '1', '2' -> "$numberSystem${value[1]}${value[2]}${value[6]}0000${value[3]}${value[4]}${value[5]}"
            '3' -> "$numberSystem${value[1]}${value[2]}${value[3]}00000${value[4]}${value[5]}"
            '4' -> "$numberSystem${value[1]}${value[2]}${value[3]}${value[4]}00000${value[5]}"
            else -> "$numberSystem${value[1]}${value[2]}${value[3]}${value[4]}${value[5]}0000${value[6]}"
        }
        return expanded + value[7]
    }
}
