/*
 * Checks the POS export presets on a small product list with problems built in. Readiness reports
 * blocking errors and warnings before a file is built. The `build` method fills every template
 * column and keeps codes and barcodes unique within a file. The stocktake presets fall back to the
 * barcode when the item code is blank and to warehouse "UTM" when none is given.
 */
package id.tellalio.app.export

import id.tellalio.app.data.Product
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class ExportPresetsTest {
    /**
     * The second product repeats the first barcode with a leading space, has an item code that
     * differs only in case, and has no name. The third has no item code.
     */
    private val products = listOf(
        Product(barcode = "111", itemCode = "A1", name = "Teh", category = "Minuman", brand = "Sari"),
        Product(barcode = " 111", itemCode = "a1", name = null, brand = "Sari", unit = null, stock = 1000.0, minimumStock = 5.0),
        Product(barcode = "8991234567890", name = "Kopi", category = "Minuman", brand = "Kapal"),
    )

    @Test
    fun readinessBlocksOnUnresolvedNamesAndDuplicateBarcodes() {
        val options = ExportOptions(defaultUnit = null, warehouseCode = " ")
        // A blank warehouse code is reported as the "UTM" fallback, while the Kasir Pintar preset
        // reports "-" because it uses no warehouse.
        val expected = IPosReadiness(1, 1, 0, 1, 1, 1, "UTM")
        assertEquals(expected, IPos5Preset().readiness(products, options))
        assertEquals(expected, IPos4Preset().readiness(products, options))
        val kasir = KasirPintarPreset().readiness(products, ExportOptions())
        assertEquals(IPosReadiness(1, 1, 0, 0, 1, 1, "-"), kasir)
        assertTrue(kasir.hasBlockingErrors)
        val clean = IPos5Preset().readiness(products.take(1), ExportOptions())
        assertFalse(clean.hasWarnings || clean.hasBlockingErrors)
    }

    @Test
    fun catalogPresetsFillEveryHeaderWithUniqueCodes() {
        val options = ExportOptions(defaultInitialStock = 7.0)
        val ipos5 = IPos5Preset().build(products, options)
        assertEquals(IPos5Template.headers.size, ipos5.rows[0].size)
        // Codes that collide are made unique with a "-2" suffix, and a product with no item code
        // gets an "S2C-" code built from its barcode.
        assertEquals(listOf("A1", "a1-2", "S2C-1234567890"), ipos5.rows.map { it[0].value })
        // Column 8 holds the initial stock. The first product has none and takes the default of 7,
        // while the second keeps its own 1000.
        assertEquals(listOf("7", "1000"), ipos5.rows.take(2).map { it[8].value.removeSuffix(".0") })
        val ipos4 = IPos4Preset().build(products, options)
        assertEquals(IPos4Template.headers.size, ipos4.rows[0].size)
        // The second product has a null unit, so the default "pcs" is written.
        assertEquals("pcs", ipos4.rows[1][4].value) // missing unit falls back to the default
        val kasir = KasirPintarPreset().build(products, options)
        assertEquals(KasirPintarTemplate.headers.size, kasir.rows[0].size)
        // Barcodes are compared after trimming, so " 111" clashes with "111" and becomes "111-2".
        assertEquals(listOf("111", "111-2", "8991234567890"), kasir.rows.map { it[1].value })
    }

    @Test
    fun stocktakePresetsUseItemCodeOrBarcodeAndPlainQuantities() {
        val lines = listOf(IPos5StocktakeLine(" ", "590", 2.5), IPos5StocktakeLine("BRG", "111", 12.0, "rak 2"))
        // The blank item code falls back to the barcode "590", the blank warehouse to "UTM", and
        // 12.0 is written as "12".
        assertEquals(
            listOf(listOf("590", "UTM", "2.5", ""), listOf("BRG", "UTM", "12", "rak 2")),
            IPos5StocktakePreset.build(lines, " ").rows.map { row -> row.map { it.value } },
        )
        assertEquals(listOf("BRG", "G2", "12"), IPos4StocktakePreset.build(lines, "G2").rows[1].map { it.value })
        val kasir = KasirPintarStocktakePreset.build(listOf(KasirPintarStocktakeLine("BRG", "", "Teh", "1 pcs", null, null, 3.0)))
        // Null fields become empty cells, the type column is always "Barang", and the quantity is
        // written as a number cell.
        assertEquals(listOf("BRG", "Teh", "1 pcs", "", "", "", "Barang", "3"), kasir.rows[0].map { it.value })
        assertEquals(CellKind.NUMBER, kasir.rows[0][7].kind)
    }
}
