/*
 * Merges a product name with a brand into one display string. Both inputs are collapsed to
 * single-spaced text first. The brand is prefixed only when the name does not already contain it,
 * once both are upper-cased and stripped of non-alphanumerics.
 */
package id.tellalio.app.ocr

import java.util.Locale

internal object OcrIdentityMerger {
  fun productNameWithBrand(currentName: String?, brand: String?): String? {
    val normalizedBrand = brand.clean()
    val normalizedName = currentName.clean()
    if (normalizedBrand.isNullOrBlank()) return normalizedName
    if (normalizedName.isNullOrBlank()) return normalizedBrand
    // For example, name "Fresh-Milk 1L" and brand "fresh milk" normalize to FRESHMILK1L and
    // FRESHMILK, so the name stays unchanged.
    if (containsBrand(normalizedName, normalizedBrand)) return normalizedName
    return "$normalizedBrand $normalizedName".replace("\\s+".toRegex(), " ").trim()
  }

  private fun containsBrand(name: String, brand: String): Boolean {
    val normalizedName = normalize(name)
    val normalizedBrand = normalize(brand)
    return normalizedBrand.isNotBlank() && normalizedName.contains(normalizedBrand)
  }

  private fun String?.clean(): String? {
    val cleaned = this
      ?.replace("[\\r\\n]+".toRegex(), " ")
      ?.replace("\\s+".toRegex(), " ")
      ?.trim()
    // Blank or whitespace-only input becomes null, so it is treated as missing.
    return cleaned.takeIf { !it.isNullOrBlank() }
  }

  private fun normalize(value: String): String {
    return value.uppercase(Locale.ROOT).replace("[^A-Z0-9]+".toRegex(), "")
  }
}
