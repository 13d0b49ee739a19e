/*
 * Turns products into a Kasir Pintar new-product import table and, separately, counts data gaps
 * that would weaken such an import. build derives one code per product, then fills each row in the
 * template's header order from product fields or option defaults. readiness rebuilds the same base
 * codes without suffixes, so it can count case-insensitive collisions.
 */
package id.tellalio.app.export

import id.tellalio.app.data.Product
import java.math.BigDecimal

class KasirPintarPreset : ExportPreset {
    override val id: String = "kasirpintar_barang"
    override val displayName: String = "Kasir Pintar — Import Produk Baru"

    override fun build(products: List<Product>, options: ExportOptions): ExportTable {
        // Codes are computed in list order, so the first product with a base code keeps it and
        // later duplicates get suffixes; row index i uses code i.
        val codes = uniqueCodes(products)
        // Unit falls back from the product's trimmed unit to options.defaultUnit, then to
        // Product.DEFAULT_UNIT; the fixed cells are written as empty text or zero.
        val rows = products.mapIndexed { index, p ->
            listOf(
                text(""),
                text(codes[index]),
                text(p.name.orEmpty().take(80)),
                number(p.purchasePrice),
                number(p.salePrice),
                number(p.stock ?: options.defaultInitialStock),
                number(0.0),
                number(0.0),
                number(p.minimumStock ?: options.defaultMinimumStock),
                text("0"),
                number(0.0),
                text(physicalLabel(p, p.unit?.trim().orEmpty().ifBlank { options.defaultUnit ?: Product.DEFAULT_UNIT }).take(80)),
                number(weightInGrams(p)),
                text(""),
                text(p.notes.orEmpty().take(255)),
                text(p.category.orEmpty().take(120)),
                text(""),
            )
        }
        return ExportTable(KasirPintarTemplate.SHEET_NAME, KasirPintarTemplate.headers, rows)
    }

    fun readiness(products: List<Product>, options: ExportOptions): IPosReadiness {
        // Counts groups, not products: three products sharing AB and two sharing CD give 2.
        val duplicateBaseCodeGroups = uniqueCodeBases(products)
            .groupingBy { it.lowercase() }
            .eachCount()
            .count { it.value > 1 }
        // Products still carrying stock 1000 and minimum stock 5
        val defaultStockCount = products.count { it.stock == Product.LEGACY_DEFAULT_INITIAL_STOCK && it.minimumStock == Product.LEGACY_DEFAULT_MINIMUM_STOCK }
        // A missing unit counts only when options give no default unit either.
        return IPosReadiness(
            products.count { it.name.isNullOrBlank() },
            products.count { it.category.isNullOrBlank() },
            products.count { it.brand.isNullOrBlank() },
            products.count { it.unit.isNullOrBlank() && options.defaultUnit.isNullOrBlank() },
            defaultStockCount,
            duplicateBaseCodeGroups,
            "-",
        )
    }

    // Codes are made unique case-insensitively by appending "-2", "-3", ... within 20 characters
    private fun uniqueCodes(products: List<Product>): List<String> {
        val used = mutableSetOf<String>()
        return products.mapIndexed { index, product ->
            val base = (product.barcode.trim().ifBlank { product.itemCode?.trim().orEmpty() }.ifBlank { "S2C-${index + 1}" })
                .let(::sanitizeCode)
                .ifBlank { "S2C-${index + 1}" }
                .take(20)
            var candidate = base
            var suffix = 2
            // Set.add returns false for a lowercase code already taken, so the loop retries with
            // the next suffix; a 20-character base is cut to 18 before "-2" is appended, keeping
            // the code within 20.
            while (!used.add(candidate.lowercase())) {
                val tail = "-$suffix"
                candidate = base.take((20 - tail.length).coerceAtLeast(1)) + tail
                suffix += 1
            }
            candidate
        }
    }

    private fun uniqueCodeBases(products: List<Product>): List<String> =
        products.mapIndexed { index, product ->
            product.barcode.trim()
                .ifBlank { product.itemCode?.trim().orEmpty() }
                .ifBlank { "S2C-${index + 1}" }
                .let(::sanitizeCode)
                .ifBlank { "S2C-${index + 1}" }
                .take(20)
        }

    /**
     * For example, " ab  c/d " becomes "AB-CD".
     */
    private fun sanitizeCode(value: String): String = value
        .uppercase()
        .replace(Regex("\\s+"), "-")
        .replace(Regex("[^A-Z0-9-]"), "")
        .replace(Regex("-+"), "-")
        .trim('-')

    private fun text(value: String?): ExportCell = ExportCell(value.orEmpty(), CellKind.TEXT)
    /**
     * Null is written as 0, and 5.0 becomes "5" without exponent notation.
     */
    private fun number(value: Double?): ExportCell =
        ExportCell(BigDecimal.valueOf(value ?: 0.0).stripTrailingZeros().toPlainString(), CellKind.NUMBER)

    /**
     * Gives text such as "250 g" only for a finite positive value with a non-blank unit.
     */
    private fun physicalLabel(p: Product, fallbackUnit: String): String {
        val value = p.netContentValue
        val unit = p.netContentUnit?.trim().orEmpty()
        return if (value != null && value.isFinite() && value > 0 && unit.isNotBlank()) {
            "${plain(value)} $unit"
        } else {
            fallbackUnit
        }
    }

    /**
     * Only gram and kilogram spellings convert, so 0.5 "KG" gives 500.0, and ml gives 0.
     */
    private fun weightInGrams(p: Product): Double {
        val value = p.netContentValue ?: return 0.0
        if (!value.isFinite() || value <= 0) return 0.0
        return when (p.netContentUnit?.trim()?.lowercase()) {
            "gram", "gr", "g" -> value
            "kilogram", "kg" -> value * 1000.0
            else -> 0.0
        }
    }

    private fun plain(value: Double): String = BigDecimal.valueOf(value).stripTrailingZeros().toPlainString()
}
