/*
 * Export defaults: product default unit, optional initial and minimum stock, warehouse code,
 * costing method and item/service option.
 */
package id.tellalio.app.export

import id.tellalio.app.data.Product

data class ExportOptions(
    val defaultUnit: String? = Product.DEFAULT_UNIT,
    val defaultInitialStock: Double? = null,
    val defaultMinimumStock: Double? = null,
    val warehouseCode: String = "UTM",
    val costingMethod: String = "FIFO",
    val itemServiceOption: String = "A",
)
