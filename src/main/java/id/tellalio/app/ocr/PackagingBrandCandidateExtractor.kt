/*
 * Picks likely brand-name lines from OCR text of product packaging. When positioned lines are
 * available, candidates cleans each line, drops label boilerplate, company-prefixed lines, numeric
 * lines and lines with quantities, then scores the rest by relative text height, width, word count
 * and length. fallbackCandidates handles plain text without geometry and uses a simpler integer
 * score. Both sort by score, remove duplicates by normalizeKey and share clean and
 * rejectedFragments.
 */
package id.tellalio.app.ocr

import java.util.Locale

internal object PackagingBrandCandidateExtractor {
    fun candidates(lines: List<OcrTextLine>, limit: Int = 5): List<String> {
        if (limit <= 0) return emptyList()
        // Heights are floored at 1, so score never divides by zero; an empty list also yields 1.
        val maxHeight = lines.maxOfOrNull { it.height.coerceAtLeast(1) } ?: 1

        return lines
            .mapNotNull { line -> score(line, maxHeight) }
            .sortedWith(compareByDescending<Scored> { it.score }.thenBy { it.text.length })
            .map { it.text }
            .distinctBy(::normalizeKey)
            .take(limit)
    }

    fun fallbackCandidates(rawText: String, limit: Int = 5): List<String> {
        if (limit <= 0 || rawText.isBlank()) return emptyList()
        return rawText.lineSequence()
            .map(::clean)
            .filter { it.length in 2..50 }
            .filter { line -> line.count { it.isLetter() } >= 2 }
            .filterNot { line ->
                val upper = line.uppercase(Locale.ROOT)
                // The regex drops lines made only of digits, spaces and punctuation, such as
                // "12/05 08:30".
                rejectedFragments.any { upper.contains(it) } || upper.matches(Regex("^[0-9 .,:;/+%°-]+$"))
            }
            // Prefer short, digit-free, few-word lines; all-caps lines get a small bonus.
            .sortedWith(
                compareByDescending<String> { line ->
                    val letters = line.count { it.isLetter() }
                    val digits = line.count { it.isDigit() }
                    var score = 0
                    if (line.length in 3..22) score += 30
                    if (digits == 0) score += 20
                    if (line.split(Regex("\\s+")).size <= 3) score += 15
                    // For example, "KOPI SUSU" gets 30 + 20 + 15 + 5 = 70.
                    if (line == line.uppercase(Locale.ROOT) && letters >= 3) score += 5
                    score
                }.thenBy { it.length },
            )
            .distinctBy(::normalizeKey)
            .take(limit)
            .toList()
    }

    private fun score(line: OcrTextLine, maxHeight: Int): Scored? {
        val text = clean(line.text)
        if (text.length !in 2..40) return null
        val letters = text.count { it.isLetter() }
        val digits = text.count { it.isDigit() }
        // A line is dropped when digits exceed twice the letters, so "AB12345" (2 letters, 5
        // digits, 5 > 4) is rejected.
        if (letters < 2 || digits > letters * 2) return null

        val upper = text.uppercase(Locale.ROOT)
        if (rejectedFragments.any { upper.contains(it) }) return null
        // Rejects lines that start with PT, CV or UD followed by a name.
        if (upper.matches(Regex("^(PT\\.?|CV\\.?|UD\\.?)\\s+.+"))) return null
        if (upper.matches(Regex("^[0-9 .,:;/+%°-]+$"))) return null
        // A unit word only rejects the line when a digit is also present, so "250 ML" is dropped
        // but a bare "ML" is kept.
        if (upper.matches(Regex(".*\\b(ML|L|G|GR|GRAM|KG|MG|PCS|SACHET)\\b.*")) && digits > 0) return null

        val words = text.split(Regex("\\s+")).filter { it.isNotBlank() }
        if (words.size > 6) return null

        var score = 0.0
        score += line.height.coerceAtLeast(1).toDouble() / maxHeight * 100.0
        score += line.width.coerceAtLeast(0).coerceAtMost(1_200) / 45.0
        score += when (words.size) {
            1 -> 22.0
            2 -> 18.0
            3 -> 10.0
            else -> 0.0
        }
        if (text.length in 3..18) score += 12.0
        if (digits == 0) score += 8.0
        if (text == text.uppercase(Locale.ROOT) && letters >= 3) score += 3.0
        return Scored(text, score)
    }

    private fun clean(value: String): String = value
        .replace(Regex("[\\r\\n]+"), " ")
        .replace(Regex("\\s+"), " ")
        .trim(' ', '-', '•', '|', ':', ';')
        .trim()

    /**
     * Every character outside A-Z and 0-9 is removed, including non-ASCII letters.
     */
    private fun normalizeKey(value: String): String = value.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9]+"), "")

    private data class Scored(
        val text: String,
        val score: Double,
    )

    /**
     * These are matched as substrings of the uppercased text, so any line containing one is
     * rejected.
     */
    private val rejectedFragments = listOf(
        "BPOM",
        "P-IRT",
        "PIRT",
        "HALAL",
        "NETTO",
        "BERAT BERSIH",
        "KOMPOSISI",
        "INGREDIENT",
        "INGREDIENTS",
        "NUTRITION",
        "INFORMASI NILAI GIZI",
        "ENERGI TOTAL",
        "DIPRODUKSI",
        "DIPRODUKSI OLEH",
        "DISTRIBUSI",
        "DISTRIBUTED BY",
        "MANUFACTURED BY",
        "PRODUCED BY",
        "KADALUWARSA",
        "EXPIRY",
        "EXP DATE",
        "BEST BEFORE",
        "BAIK DIGUNAKAN",
        "LAYANAN KONSUMEN",
        "CUSTOMER SERVICE",
        "SIMPAN DI",
        "STORAGE",
        "ISI BERSIH",
    )
}
