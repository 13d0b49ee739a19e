package id.tellalio.app.export

/**
 * Every field has a default, so ExportOptions() needs no arguments.
 */
data class ExportOptions(
    val defaultUnit: String? = "pcs",
    val defaultInitialStock: Double? = null,
    val defaultMinimumStock: Double? = null,
    val warehouseCode: String = "UTM",
    val costingMethod: String = "FIFO",
    val itemServiceOption: String = "A",
)
