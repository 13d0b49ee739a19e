/*
 * Turns a product list into the iPos 4 master-item table, with one row per product and cells in
 * the fixed column order of IPos4Template.headers, each cell marked as text or number. Item codes
 * are made unique across the whole list before any row is built, and each row then takes its code
 * by index. readiness counts gaps in the same products without building rows: blank names,
 * categories, brands and units, legacy stock placeholders and repeated barcodes. Both build and
 * readiness fall back to warehouse "UTM" when the option is blank.
 */
package id.tellalio.app.export

import id.tellalio.app.data.Product
import java.math.BigDecimal
import kotlin.math.abs

class IPos4Preset : ExportPreset {
    override val id = "ipos4_master_item"
    override val displayName = "iPos 4 — Master Barang"

    override fun build(products: List<Product>, options: ExportOptions): ExportTable {
        // Computed once for the whole list, because a product's code depends on every earlier
        // product; the result lines up one-to-one with products.
        val itemCodes = uniqueExportItemCodes(products)
        return ExportTable(
            sheetName = IPos4Template.DATA_ITEM_SHEET,
            headers = IPos4Template.headers,
            rows = products.mapIndexed { index, product ->
                val unit = product.unit?.trim().orEmpty().ifBlank { options.defaultUnit ?: Product.DEFAULT_UNIT }
                // A blank base unit falls back to the row's own unit, which pairs with the 1.0
                // conversion fallback below.
                val baseUnit = product.baseUnit?.trim().orEmpty().ifBlank { unit }
                // Zero, negative, NaN and infinite conversions all become 1.0: NaN fails the > 0.0
                // test and infinity fails the MAX_VALUE test.
                val baseConversion = product.conversionToBase
                    ?.takeIf { it > 0.0 && abs(it) <= Double.MAX_VALUE }
                    ?: 1.0
                // List position is the column: the 1.0 lands in M (TIPE ITEM), "N" in N
                // (MENGGUNAKAN SERIAL), and the empty strings fill O, Q and T.
                listOf(
                    text(itemCodes[index]),
                    text(product.barcode),
                    text(product.name),
                    text(product.category),
                    text(unit),
                    text(product.brand),
                    text(baseUnit),
                    number(baseConversion),
                    number(product.purchasePrice),
                    number(product.salePrice),
                    number(product.stock ?: options.defaultInitialStock),
                    number(product.minimumStock ?: options.defaultMinimumStock),
                    number(1.0),
                    text("N"),
                    text(""),
                    text(options.warehouseCode.ifBlank { "UTM" }),
                    text(""),
                    text(product.notes),
                    text(options.itemServiceOption.ifBlank { "A" }),
                    text("")
                )
            }
        )
    }

    fun readiness(products: List<Product>, options: ExportOptions): IPosReadiness {
        val missingBrand = products.count { it.brand.isNullOrBlank() }
        // Barcodes are trimmed before grouping and blank ones are ignored; the count is of
        // distinct repeated barcodes, so three products sharing one barcode count as 1.
        val duplicateBarcode = products
            .groupingBy { it.barcode.trim() }
            .eachCount()
            .count { (barcode, count) -> barcode.isNotBlank() && count > 1 }

        return IPosReadiness(
            unresolvedNames = products.count { it.name.isNullOrBlank() },
            missingCategories = products.count { it.category.isNullOrBlank() },
            missingBrands = missingBrand,
            missingUnits = products.count { it.unit.isNullOrBlank() && options.defaultUnit.isNullOrBlank() },
            legacyStockPlaceholders = products.count {
                // Only products still holding both legacy default values are counted.
                it.stock == Product.LEGACY_DEFAULT_INITIAL_STOCK &&
                    it.minimumStock == Product.LEGACY_DEFAULT_MINIMUM_STOCK
            },
            duplicateBarcodes = duplicateBarcode,
            warehouseCode = options.warehouseCode.ifBlank { "UTM" }
        )
    }

    /**
     * Codes are compared case-insensitively. For two products coded "ABC", the second becomes
     * "ABC-2", or "ABC-BOX12" if its package label is "Box 12". A third "Box 12" finds "ABC-BOX12"
     * taken, so its number rises from 3 to 4, giving "ABC-BOX124".
     */
    private fun uniqueExportItemCodes(products: List<Product>): List<String> {
        val seen = linkedSetOf<String>()
        val occurrenceByBaseCode = linkedMapOf<String, Int>()
        return products.map { product ->
            val base = product.itemCode?.trim().orEmpty()
                .ifBlank { "S2C-${product.barcode.takeLast(10)}" }
            val baseKey = base.lowercase()
            val occurrence = occurrenceByBaseCode.getOrDefault(baseKey, 0) + 1
            occurrenceByBaseCode[baseKey] = occurrence
            // A first occurrence keeps its base unless an earlier generated code already equals
            // it, e.g. a product coded "ABC-2" after a suffixed "ABC".
            val code = if (occurrence <= 1 && baseKey !in seen) {
                base
            } else {
                // The package label is preferred over the unit; it is uppercased, stripped of
                // non-alphanumerics and cut to 6 characters.
                val packagePart = (product.packageLabel ?: product.unit)
                    ?.uppercase()
                    ?.replace(Regex("[^A-Z0-9]+"), "")
                    ?.take(6)
                    .orEmpty()
                // Suffix with the package label when there is one, otherwise with the occurrence number.
                var suffixNumber = occurrence
                var candidate = "$base-" + if (packagePart.isNotBlank()) packagePart else suffixNumber.toString()
                // Loops until the candidate is unused; with a package part, the number is appended
                // after it.
                while (candidate.lowercase() in seen) {
                    suffixNumber++
                    candidate = "$base-" +
                        if (packagePart.isNotBlank()) packagePart + suffixNumber else suffixNumber.toString()
                }
                candidate
            }
            // Stored lowercased, so codes differing only in case collide.
            seen += code.lowercase()
            code
        }
    }

    private fun text(value: String?) =
        ExportCell(value.orEmpty(), CellKind.TEXT)

    /**
     * Null values become 0. For example, 1.0E7 is written as "10000000" and 12.50 as "12.5".
     */
    private fun number(value: Double?): ExportCell =
        // Plain decimal representation, so no scientific notation ends up in an XLS numeric cell.
        ExportCell(BigDecimal.valueOf(value ?: 0.0).stripTrailingZeros().toPlainString(), CellKind.NUMBER)
}
