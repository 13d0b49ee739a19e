/*
 * Sorts a product-lookup brand string into either a brand or a manufacturer, never both. classify
 * trims the input and asks looksLikeCompany, which checks the text against company legal-form
 * prefixes, suffixes and whole-word tokens.
 */
package id.tellalio.app.lookup

object BrandManufacturerClassifier {
    data class Classified(val brand: String?, val manufacturer: String?)

    private val COMPANY_PREFIXES = listOf(
        "PT ", "PT. ", "CV ", "CV. ", "UD ", "UD. ", "PD ", "PD. ",
        "PT TBK ", "PT. TBK ",
    )

    private val COMPANY_SUFFIXES = listOf(
        " TBK", " TBK.", " LTD", " LTD.", " LIMITED", " LLC", " INC", " INC.",
        " CORP", " CORP.", " CORPORATION", " CO", " CO.", " COMPANY",
        " GMBH", " AG", " PLC", " PTE LTD", " SDN BHD",
    )

    private val COMPANY_TOKENS = listOf(
        "PERSEROAN TERBATAS",
        "MANUFACTURING", "INDUSTRIES",
    )

    fun classify(providerBrand: String?): Classified {
        val value = providerBrand?.trim()
        /**
         * Null, empty or whitespace-only input gives both fields null. Other input is returned
         * with its original casing.
         */
        if (value.isNullOrEmpty()) {
            return Classified(null, null)
        }

        return if (looksLikeCompany(value)) {
            Classified(null, value)
        } else {
            Classified(value, null)
        }
    }

    /**
     * Uppercases the text and collapses runs of whitespace first, so "pt   sumber jaya" becomes
     * "PT SUMBER JAYA" and matches the "PT " prefix.
     */
    fun looksLikeCompany(value: String?): Boolean {
        val normalized = value
            ?.trim()
            ?.uppercase()
            ?.replace(Regex("\\s+"), " ")
            ?: return false

        if (normalized.isBlank()) {
            return false
        }

        if (COMPANY_PREFIXES.any { normalized.startsWith(it) }) {
            return true
        }

        if (COMPANY_SUFFIXES.any { normalized.endsWith(it) }) {
            return true
        }

        // Tokens must stand as whole words, so "JAYA INDUSTRIES." matches and "SUPERINDUSTRIES"
        // does not.
        return COMPANY_TOKENS.any { token ->
            Regex("(^|\\s)${Regex.escape(token)}($|[.,\\s])").containsMatchIn(normalized)
        }
    }
}
