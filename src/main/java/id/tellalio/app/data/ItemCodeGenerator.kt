/*
 * Builds short, readable item codes from a product's brand, name and variant, and always ends them
 * with the local id. suggest turns each text into uppercase ASCII words with unit words and pure
 * numbers removed. It then shortens the brand to consonants and the remaining name words to
 * initials, and adds a size taken from the variant, or else from the name. If no brand letters
 * remain, it falls back to fromId, whose prefix-plus-id form isLegacyAutoCode recognizes. Each
 * generator function requires a positive id.
 */
package id.tellalio.app.data

import java.text.Normalizer

object ItemCodeGenerator {
    // Code built only from the prefix and the local id.
    fun fromId(id: Long): String {
        require(id > 0) { "id must be positive" }
        // For example, id 42 gives S2C-42.
        return "$LEGACY_PREFIX$id"
    }

    private const val LEGACY_PREFIX = "S2C-"
    /**
     * Both patterns accept S2C- followed only by digits, which is the form fromId produces.
     */
    private val oldLegacyPattern = Regex("^S2C-\\d+$")
    private val shortFallbackPattern = Regex("^S2C-\\d+$")
    /**
     * Group 1 is the amount, with an optional dot or comma decimal, and group 2 is the unit. Case
     * is ignored, and the unit must end at a word boundary, so 85g matches but 85gx does not.
     */
    private val sizeRegex = Regex("""(?i)(\d+(?:[.,]\d+)?)\s*(GRAM|GR|G|KG|MG|ML|L|PCS|SACHET|PACK|PAK)\b""")
    private val vowels = setOf('A', 'E', 'I', 'O', 'U')

    /**
     * The id defaults to the product's own id, so a caller can pass a newly assigned id instead.
     */
    fun fromProduct(product: Product, id: Long = product.id): String {
        require(id > 0) { "id must be positive" }
        return suggest(product.brand, product.name, product.variant, id)
    }

    fun suggest(brand: String?, name: String?, variant: String?, id: Long): String {
        require(id > 0) { "id must be positive" }
        // Only a null brand is replaced by the first one or two name words. A blank brand gives no
        // words, so the result falls back to fromId.
        val brandCode = compactBrand(words(brand ?: inferBrandSeed(name)))
        if (brandCode.isBlank()) return fromId(id)
        val descriptorCode = descriptorCode(name, brand)
        // A size found in the variant wins; the name is searched only when the variant has no size
        // match.
        val sizeCode = sizeCode(variant) ?: sizeCode(name).orEmpty()
        val content = (descriptorCode + sizeCode).take(8)
        val fixedTail = "-$id"
        // This caps the whole code at 18 characters unless the id tail alone is 18 or longer.
        val prefixMax = (18 - fixedTail.length).coerceAtLeast(1)
        // Trace for brand Indomie, name Indomie Goreng Spesial, variant 85 g, id 42: the brand
        // gives INDM, the descriptor gives GS and the size gives 85. The result is INDM-GS85-42.
        // Trimming the hyphen stops a cut from leaving one before the tail.
        val readablePrefix = buildString {
            append(brandCode)
            if (content.isNotBlank()) {
                append('-')
                append(content)
            }
        }.take(prefixMax).trimEnd('-')
        return "$readablePrefix$fixedTail"
    }

    fun isLegacyAutoCode(value: String?): Boolean {
        // Null gives false; trimming and uppercasing let " s2c-7 " match.
        val clean = value?.trim()?.uppercase() ?: return false
        return oldLegacyPattern.matches(clean) || shortFallbackPattern.matches(clean)
    }

    private fun compactBrand(tokens: List<String>): String {
        if (tokens.isEmpty()) return ""
        // A single brand word keeps up to four characters, for example INDOMIE becomes INDM.
        if (tokens.size == 1) return consonantToken(tokens.first(), 4)
        // Two words give up to three characters each, so SARI ROTI becomes SRRT.
        return tokens.take(2).joinToString("") { consonantToken(it, 3) }.take(6)
    }

    private fun inferBrandSeed(name: String?): String? {
        val tokens = words(name)
        if (tokens.isEmpty()) return null
        if (tokens.size == 1) return tokens.first()
        return tokens.take(2).joinToString(" ")
    }

    private fun descriptorCode(name: String?, brand: String?): String {
        val tokens = words(name).toMutableList()
        val brandTokens = words(brand)
        if (brandTokens.isNotEmpty()) removeLeadingBrandWords(tokens, brandTokens)
        else {
            // Without a brand, the first name words seeded the brand code; skip them here.
            if (tokens.isNotEmpty()) tokens.removeAt(0)
            if (tokens.size > 1) tokens.removeAt(0)
        }
        val descriptor = tokens.filterNot { it.isNoiseWord() }.take(4)
        if (descriptor.isEmpty()) return ""
        if (descriptor.size == 1) return consonantToken(descriptor.first(), 4)
        // Each word gives one letter, or two if it contains a digit, so GORENG PEDAS 3 becomes
        // GP3.
        return descriptor.joinToString("") { token ->
            // Preserve useful numeric differences such as 3, 7, 12, or 24.
            val keep = if (token.any(Char::isDigit)) 2 else 1
            token.take(keep)
        }.take(5)
    }

    private fun removeLeadingBrandWords(nameWords: MutableList<String>, brandWords: List<String>) {
        var index = 0
        // Only a matching leading run is removed; brand words later in the name stay.
        while (index < brandWords.size && nameWords.isNotEmpty() && nameWords.first() == brandWords[index]) {
            nameWords.removeAt(0)
            index++
        }
    }

    /**
     * The first character is always kept, even a vowel, and later uppercase vowels are dropped, so
     * GORENG with a limit of 4 becomes GRNG.
     */
    private fun consonantToken(value: String, maxLength: Int): String {
        if (value.isBlank()) return ""
        val clean = value.filter { it.isLetterOrDigit() }
        if (clean.isBlank()) return ""
        return buildString {
            append(clean.first())
            clean.drop(1).forEach { ch ->
                if (ch.isDigit() || ch !in vowels) append(ch)
            }
        }.take(maxLength)
    }

    private fun sizeCode(value: String?): String? {
        if (value.isNullOrBlank()) return null
        val match = sizeRegex.find(value) ?: return null
        val amount = match.groupValues[1]
            .replace(',', '.')
            .let { raw ->
                val numeric = raw.toDoubleOrNull()
                if (numeric == null) {
                    raw
                } else if (numeric % 1.0 == 0.0) {
                    numeric.toLong().toString()
                } else {
                    // Drop trailing zeros of a fractional amount.
                    raw.trimEnd('0').trimEnd('.')
                }
            }
        // Gram units and PACK leave only the number, while other units stay, so 500 ml becomes
        // 500ML.
        val unit = when (match.groupValues[2].uppercase()) {
            "G", "GR", "GRAM", "PACK" -> ""
            else -> match.groupValues[2].uppercase()
        }
        return (amount + unit).take(6)
    }

    private fun words(value: String?): List<String> {
        if (value.isNullOrBlank()) return emptyList()
        // Accents are stripped and any other non-alphanumeric run becomes a space, so Café-Susu
        // becomes CAFE and SUSU.
        val normalized = Normalizer.normalize(value, Normalizer.Form.NFD)
            .replace(Regex("\\p{Mn}+"), "")
            .uppercase()
            .replace(Regex("[^A-Z0-9]+"), " ")
            .trim()
        return normalized.split(Regex("\\s+"))
            .filter { it.isNotBlank() && !it.isNoiseWord() }
    }

    private fun String.isNoiseWord(): Boolean {
        // Pure-digit tokens also count as noise, so bare numbers never reach brand or descriptor
        // codes.
        return this in setOf(
            "G", "GR", "GRAM", "KG", "MG", "ML", "L", "PCS",
            "SACHET", "PACK", "PAK", "NETTO", "ISI", "BERSIH", "BPOM", "HALAL"
        ) || all(Char::isDigit)
    }
}
