/*
 * Builds the iPos 5 one-price item sheet from products and reports how ready the product list is
 * for import. Item codes are made unique across the whole list before any rows are built, and each
 * row takes the code at its own index. Missing product values fall back to the export options or
 * to fixed defaults, and numbers are written as plain decimal text.
 */
package id.tellalio.app.export

import id.tellalio.app.data.Product
import java.math.BigDecimal
import java.util.Locale

class IPos5Preset : ExportPreset {
    override val id: String = "ipos5_one_price"
    override val displayName: String = "iPos 5 — Data Item 1 Harga"

    override fun build(
        products: List<Product>,
        options: ExportOptions,
    ): ExportTable {
        // Computed over the whole list first, because a code's suffix depends on the products that
        // come before it.
        val exportItemCodes = uniqueExportItemCodes(products)
        val rows = products.mapIndexed { index, product ->
            val unit = product.unit?.takeIf { it.isNotBlank() } ?: options.defaultUnit
            val openingStock = product.stock ?: options.defaultInitialStock
            val minimumStock = product.minimumStock ?: options.defaultMinimumStock
            listOf(
                text(exportItemCodes[index]),
                text(product.barcode),
                text(product.name),
                text(product.category),
                text(product.brand),
                text(unit),
                number(product.purchasePrice),
                number(product.salePrice),
                number(openingStock),
                number(minimumStock),
                text("1"),
                text("N"),
                text(""),
                text(options.warehouseCode.ifBlank { "UTM" }),
                text(""),
                text(product.notes),
                number(0.0),
                number(0.0),
                text("N"),
                text(options.costingMethod.ifBlank { "FIFO" }),
                text(""),
                number(0.0),
                text(options.itemServiceOption.ifBlank { "A" }),
                text(""),
            )
        }
        return ExportTable(
            sheetName = IPos5Template.DATA_ITEM_ONE_PRICE_SHEET,
            headers = IPos5Template.headers,
            rows = rows,
        )
    }

    /**
     * Codes are compared case-insensitively: counts records how often each base code has appeared,
     * and seen holds the lowercase codes already handed out. A blank item code falls back to S2C-
     * plus the last 10 characters of the barcode.
     */
    internal fun uniqueExportItemCodes(products: List<Product>): List<String> {
        val seen = mutableSetOf<String>()
        val counts = mutableMapOf<String, Int>()
        return products.map { product ->
            val itemCode = product.itemCode?.trim().orEmpty()
            val base = itemCode.ifBlank { "S2C-${product.barcode.takeLast(10)}" }
            val key = base.lowercase(Locale.ROOT)
            val duplicateIndex = (counts[key] ?: 0) + 1
            counts[key] = duplicateIndex

            if (duplicateIndex == 1 && key !in seen) {
                base
            } else {
                // Duplicates get a suffix from the package label or unit, keeping uppercase
                // letters and digits only, at most 6 characters, or else the occurrence number.
                // Codes A1, a1, A1 without units give A1, a1-2, A1-3. With unit "pcs" they give
                // A1, a1-PCS, and then A1-PCS collides and becomes A1-PCS4.
                val unitSuffix = (product.packageLabel ?: product.unit)
                    ?.uppercase(Locale.ROOT)
                    ?.replace(Regex("[^A-Z0-9]+"), "")
                    ?.take(6)
                    .orEmpty()
                var candidate = "$base-${unitSuffix.ifBlank { duplicateIndex.toString() }}"
                var sequence = duplicateIndex
                while (candidate.lowercase(Locale.ROOT) in seen) {
                    sequence += 1
                    candidate = "$base-${
                        unitSuffix.ifBlank { sequence.toString() }
                    }${if (unitSuffix.isNotBlank()) sequence else ""}"
                }
                candidate
            }.also { value -> seen += value.lowercase(Locale.ROOT) }
        }
    }

    /**
     * A product missing its unit counts only when there is no default unit either.
     * duplicateBarcodes counts distinct trimmed, non-blank barcodes used more than once, not
     * products: "1", "1 ", "2", "1" gives 1.
     */
    fun readiness(
        products: List<Product>,
        options: ExportOptions,
    ): IPosReadiness = IPosReadiness(
        unresolvedNames = products.count { it.name.isNullOrBlank() },
        missingCategories = products.count { it.category.isNullOrBlank() },
        missingBrands = products.count { it.brand.isNullOrBlank() },
        missingUnits = products.count { it.unit.isNullOrBlank() && options.defaultUnit.isNullOrBlank() },
        legacyStockPlaceholders = products.count { it.stock == Product.LEGACY_DEFAULT_INITIAL_STOCK && it.minimumStock == Product.LEGACY_DEFAULT_MINIMUM_STOCK },
        duplicateBarcodes = products.groupingBy { it.barcode.trim() }.eachCount().count { (barcode, count) -> barcode.isNotBlank() && count > 1 },
        warehouseCode = options.warehouseCode.ifBlank { "UTM" },
    )

    private fun text(value: String?): ExportCell = ExportCell(value.orEmpty(), CellKind.TEXT)

    /**
     * Null becomes 0. stripTrailingZeros plus toPlainString turn 1500.0 into "1500" and 2.50 into
     * "2.5", with no exponent notation.
     */
    private fun number(value: Double?): ExportCell =
        ExportCell(BigDecimal.valueOf(value ?: 0.0).stripTrailingZeros().toPlainString(), CellKind.NUMBER)
}
