package id.tellalio.app.data

data class StoreCatalogRemoteItem(
    val storeProductId: Long,
    val storeProductUuid: String,
    val globalCatalogId: Long?,
    val itemCode: String?,
    val barcode: String,
    val name: String,
    val brand: String?,
    val manufacturer: String?,
    val category: String?,
    val notes: String?,
    val unitDimension: UnitDimension?,
    val baseUnit: String?,
    val packageLabel: String?,
    val unitCode: String?,
    val conversionToBase: Double,
    val netContentValue: Double?,
    val netContentUnit: String?,
    val externalPosId: String?
) {
    /**
     * Converts to Product with constant source, confidence and status (always
     * RECOGNIZED), the same for every item. unitCode is carried as unit; storeProductId and
     * storeProductUuid have no Product counterpart here and are dropped.
     */
    fun asExportProduct(): Product = Product(
        barcode = barcode,
        itemCode = itemCode,
        name = name,
        brand = brand,
        manufacturer = manufacturer,
        category = category,
        source = "Katalog Toko",
        confidence = "store-synced",
        status = ProductStatus.RECOGNIZED,
        unit = unitCode,
        notes = notes,
        globalCatalogId = globalCatalogId,
        packageLabel = packageLabel,
        unitDimension = unitDimension,
        baseUnit = baseUnit,
        conversionToBase = conversionToBase,
        netContentValue = netContentValue,
        netContentUnit = netContentUnit,
        externalPosId = externalPosId
    )
}
