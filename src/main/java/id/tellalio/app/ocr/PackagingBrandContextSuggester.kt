/*
 * Suggests brand names from a product name using packaging OCR text, without any external lookup.
 * Each OCR line is tokenized, and short runs of its tokens are searched in the tokenized product
 * name, allowing small spelling differences. The product tokens just before a match become a
 * scored brand candidate. Candidates are ranked and deduplicated by a punctuation-free uppercase
 * key, and merge joins them ahead of other candidates under the same key rule.
 */
package id.tellalio.app.ocr

import java.util.Locale

/**
 * Menyarankan kandidat brand dari token nama produk yang berada tepat sebelum
 * bagian nama produk yang cocok (secara kira-kira) dengan potongan baris teks
 * OCR packaging. Ini bukan lookup ke database eksternal.
 */
object PackagingBrandContextSuggester {

    fun candidates(
        productName: String?,
        rawOcrText: String,
        limit: Int = 3
    ): List<String> {
        // Returns an empty list for a non-positive limit, a null or blank product name, or blank
        // OCR text.
        if (limit <= 0 || productName.isNullOrBlank() || rawOcrText.isBlank()) {
            return emptyList()
        }

        val productTokens = tokenize(productName)
        // At least two tokens are needed, since a brand must come before a matched part of the
        // name.
        if (productTokens.size < 2) return emptyList()

        val scored = mutableListOf<Scored>()

        // Each line keeps only its first five non-noise tokens, which bounds the window search per
        // line.
        rawOcrText.lineSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .forEach { line ->
                val lineTokens = tokenize(line)
                    .filterNot { isNoiseToken(it) }
                    .take(5)
                if (lineTokens.isEmpty()) return@forEach

                // Windows run from the longest (at most four tokens) down to one.
                for (windowSize in minOf(lineTokens.size, 4) downTo 1) {
                    var found = false
                    for (start in 0..(lineTokens.size - windowSize)) {
                        val window = lineTokens.subList(start, start + windowSize)
                        val matchIndex = findApproximateSequence(productTokens, window)
                        // An index of 0 means the match starts at the first product token, leaving
                        // nothing before it to use as a brand; -1 means no match.
                        if (matchIndex <= 0) continue

                        // Token nama produk sebelum bagian yang cocok menjadi kandidat brand.
                        val brandTokens = productTokens
                            .subList(0, matchIndex)
                            .filterNot { isNoiseToken(it) }
                            .takeLast(3)
                        if (brandTokens.isEmpty() || brandTokens.size > 3) continue

                        val brandName = brandTokens.joinToString(" ") { token ->
                            prettifyToken(token)
                        }
                        if (!looksUsefulBrand(brandName)) continue

                        // For example, a two-token window matched at index 1 with one brand token
                        // scores 200 + 10 - 1 = 209, so window length outweighs match position.
                        val score = (windowSize * 100) +
                            (minOf(matchIndex, 3) * 10) -
                            brandTokens.size
                        scored += Scored(brandName, score)
                        found = true
                    }
                    // Ukuran jendela terpanjang yang menghasilkan kandidat sudah cukup untuk baris ini.
                    if (found) break
                }
            }

        // A stable sort keeps line order among equal scores, and distinctBy keeps the
        // highest-scoring spelling per key.
        return scored
            .sortedByDescending { it.score }
            .map { it.text }
            .distinctBy { normalizeKey(it) }
            .take(limit)
    }

    fun merge(
        contextual: List<String>,
        ocrCandidates: List<String>,
        limit: Int = 7
    ): List<String> {
        // Contextual entries come first, so they win over OCR candidates with the same key; a
        // negative limit yields an empty list.
        val seen = LinkedHashSet<String>()
        return (contextual + ocrCandidates)
            .asSequence()
            .map { it.trim() }
            .filter { it.isNotBlank() }
            .filter { seen.add(normalizeKey(it)) }
            .take(limit.coerceAtLeast(0))
            .toList()
    }

    private data class Scored(
        val text: String,
        val score: Int
    )

    /**
     * Returns the first product index where every needle token approximately equals the
     * consecutive product token, or -1.
     */
    private fun findApproximateSequence(product: List<String>, needle: List<String>): Int {
        if (needle.isEmpty() || needle.size > product.size) return -1
        for (start in 0..(product.size - needle.size)) {
            var allMatch = true
            for (offset in needle.indices) {
                if (!approximatelyEqual(product[start + offset], needle[offset])) {
                    allMatch = false
                    break
                }
            }
            if (allMatch) return start
        }
        return -1
    }

    private fun approximatelyEqual(a: String, b: String): Boolean {
        if (a == b) return true
        // Tokens shorter than four characters must match exactly.
        if (a.length < 4 || b.length < 4) return false

        // For example, two eight-letter tokens differing in two letters still match, while
        // seven-letter tokens allow only one edit.
        val maxDistance = if (maxOf(a.length, b.length) >= 8) 2 else 1
        return levenshtein(a, b) <= maxDistance
    }

    private fun levenshtein(a: String, b: String): Int {
        if (a == b) return 0
        if (a.isEmpty()) return b.length
        if (b.isEmpty()) return a.length

        // Only two rows are kept, and the first holds distances from the empty prefix of a.
        var previous = IntArray(b.length + 1) { it }
        var current = IntArray(b.length + 1)
        for (i in a.indices) {
            current[0] = i + 1
            for (j in b.indices) {
                val substitutionCost = if (a[i] == b[j]) 0 else 1
                current[j + 1] = minOf(
                    current[j] + 1,
                    previous[j + 1] + 1,
                    previous[j] + substitutionCost
                )
            }
            // The swap leaves the finished row in previous, so previous[b.length] holds the full
            // distance after the loop.
            previous = current.also { current = previous }
        }
        return previous[b.length]
    }

    private fun tokenize(value: String): List<String> {
        // Characters outside ASCII letters and digits, including accented letters, become
        // separators.
        return value.uppercase(Locale.ROOT)
            .replace(Regex("[^A-Z0-9]+"), " ")
            .trim()
            .split(Regex("\\s+"))
            .filter { it.isNotBlank() }
    }

    private fun isNoiseToken(token: String): Boolean {
        if (token.all { it.isDigit() }) return true
        val noise = setOf(
            "G", "GR", "GRAM", "KG", "MG", "ML", "L",
            "PCS", "SACHET", "PACK", "PAK", "NETTO", "ISI",
            "BERSIH", "BPOM", "HALAL"
        )
        return token in noise
    }

    private fun looksUsefulBrand(value: String): Boolean {
        val letters = value.count { it.isLetter() }
        val words = value.split(Regex("\\s+")).filter { it.isNotBlank() }
        // Requires at least three letters, one to three words and a total length of 3 to 30.
        return letters >= 3 && words.size in 1..3 && value.length in 3..30
    }

    private fun prettifyToken(token: String): String {
        return token.lowercase(Locale.ROOT).replaceFirstChar { ch ->
            ch.uppercase(Locale.ROOT)
        }
    }

    private fun normalizeKey(value: String): String {
        // Spaces and punctuation are dropped, so "Abc Def" and "ABCDEF" share a key.
        return value.uppercase(Locale.ROOT).replace(Regex("[^A-Z0-9]+"), "")
    }
}
