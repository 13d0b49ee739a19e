/*
 * Turns OCR text read from product packaging into a short, ranked, deduplicated list of
 * product-name guesses. candidates cleans and filters the first usable lines, then builds guesses
 * from the brand, a descriptor line, the top headlines and a net-content size, passing each
 * through addCandidate. It removes duplicates by their normalize form, so copies that differ only
 * in spacing or punctuation count once.
 */
package id.tellalio.app.ocr

import java.util.Locale

object PackagingProductNameCandidateExtractor {
    /**
     * Matched as substrings of the upper-cased text, so any line containing one of these is
     * treated as regulatory or label boilerplate.
     */
    private val rejectedFragments = listOf(
        "BPOM", "P-IRT", "PIRT", "HALAL", "KOMPOSISI", "INGREDIENT", "INGREDIENTS",
        "NUTRITION", "INFORMASI NILAI GIZI", "ENERGI TOTAL", "DIPRODUKSI",
        "DISTRIBUSI", "DISTRIBUTED BY", "MANUFACTURED BY", "PRODUCED BY",
        "KADALUWARSA", "EXPIRY", "EXP DATE", "BEST BEFORE", "LAYANAN KONSUMEN",
        "CUSTOMER SERVICE"
    )
    /**
     * Matches lines that start with PT, CV or UD, with or without a dot, followed by whitespace
     * and more text.
     */
    private val companyPattern = Regex("""(?i)^(PT\.?|CV\.?|UD\.?)\s+.+""")
    /**
     * Must match the whole line: a number with an optional decimal point or comma, then a unit,
     * such as 85g or 1,5 L.
     */
    private val sizePattern = Regex("""(?i)^\d+(?:[.,]\d+)?\s*(G|GR|GRAM|KG|MG|ML|L|PCS|SACHET|PACK|PAK)$""")

    fun candidates(
        rawText: String,
        brandCandidates: List<String> = emptyList(),
        limit: Int = 5
    ): List<String> {
        if (rawText.isBlank() || limit <= 0) return emptyList()

        // Keeps lines of 2 to 55 characters that are not administrative and have at least two
        // letters or are a pure size like 250 ML; only the first twelve survive, so ranking
        // follows the label's top.
        val lines = rawText.lineSequence()
            .map(::clean)
            .filter { it.length in 2..55 }
            .filterNot(::isAdministrative)
            .filter { it.count(Char::isLetter) >= 2 || sizePattern.matches(it) }
            .take(12)
            .toList()
        if (lines.isEmpty()) return emptyList()

        val candidates = mutableListOf<String>()
        val brand = brandCandidates.firstOrNull()?.let(::clean)
        // First line that differs from the brand, or simply the first line when no brand is known.
        val descriptor = lines.firstOrNull { brand == null || normalize(it) != normalize(brand) }
        // The first pure size line, if any, becomes the net content appended to combined guesses.
        val size = lines.firstOrNull { sizePattern.matches(it) }

        // Prefer the visible brand, descriptor, and net content before generic
        // first-line headlines.
        if (!brand.isNullOrBlank()) {
            // For example, brand Indomie with lines Indomie, Mi Goreng, 85 G gives Indomie Mi
            // Goreng 85 G; a descriptor that is itself a size is skipped because the size is added
            // anyway.
            addCandidate(
                candidates,
                buildList {
                    add(brand)
                    descriptor
                        ?.takeIf { !sizePattern.matches(it) }
                        ?.let(::add)
                    size?.let(::add)
                }.joinToString(" ")
            )
        }

        // Size lines are excluded so the headline pair and single-line guesses are made only of
        // text.
        val topLines = lines.filterNot { sizePattern.matches(it) }.take(3)
        if (topLines.size >= 2) {
            addCandidate(
                candidates,
                buildList {
                    topLines.take(2).forEach(::add)
                    size?.let(::add)
                }.joinToString(" ")
            )
        }
        topLines.forEach { addCandidate(candidates, it) }
        // Joins the first headline with the size, e.g. Mi Goreng 85 G.
        size?.let { first -> topLines.firstOrNull()?.let { addCandidate(candidates, "$it $first") } }

        // seen.add returns false for a repeat, so Mi-Goreng after MI GORENG is dropped and the
        // earlier, higher-ranked form is kept.
        val seen = LinkedHashSet<String>()
        return candidates.asSequence()
            .map(::clean)
            .filter { it.count(Char::isLetter) >= 2 }
            .filter { seen.add(normalize(it)) }
            .take(limit)
            .toList()
    }

    /**
     * Allows up to 70 characters because combined guesses can exceed the 55-character line limit.
     */
    private fun addCandidate(target: MutableList<String>, value: String) {
        val clean = clean(value)
        if (clean.length in 2..70 && !isAdministrative(clean)) target += clean
    }

    internal fun isAdministrative(text: String): Boolean {
        val upper = text.uppercase(Locale.ROOT)
        if (rejectedFragments.any(upper::contains)) return true
        if (companyPattern.matches(text)) return true
        // Lines made only of digits and punctuation, such as 12.500 or 3/4, are rejected.
        return text.matches(Regex("""^[0-9 .,:;/+%°-]+$""")) && !sizePattern.matches(text)
    }

    /**
     * Collapses whitespace and strips leading and trailing bullets, dashes, pipes and separators,
     * e.g. • Mi Goreng: becomes Mi Goreng.
     */
    internal fun clean(value: String): String =
        value.replace(Regex("""[\r\n]+"""), " ")
            .replace(Regex("""\s+"""), " ")
            .trim(' ', '-', '•', '|', ':', ';', '.')
            .trim()

    /**
     * Keeps only upper-case ASCII letters and digits, so it serves as the comparison key for brand
     * matching and deduplication.
     */
    private fun normalize(value: String): String =
        value.uppercase(Locale.ROOT).replace(Regex("""[^A-Z0-9]+"""), "")
}
