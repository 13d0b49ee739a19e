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
     * Converts to Product with constant sourceScanDate, confidenceSource and status (always
     * RECOGNIZED), the same for every item. unitCode is carried as saleUnit; storeProductId has no
     * Product counterpart here and is dropped, so only storeProductUuid links back.
     */
    fun asExportProduct(): Product = Product(
        barcode = barcode,
        itemCode = itemCode,
        name = name,
        brand = brand,
        manufacturer = manufacturer,
        category = category,
        sourceScanDate = "Katalog Toko",
        confidenceSource = "store-synced",
        status = ProductStatus.RECOGNIZED,
        saleUnit = unitCode,
        notes = notes,
        globalCatalogId = globalCatalogId,
        storeProductUuid = storeProductUuid,
        packageLabel = packageLabel,
        unitDimension = unitDimension,
        baseUnit = baseUnit,
        conversionToBase = conversionToBase,
        netContentValue = netContentValue,
        netContentUnit = netContentUnit,
        externalPosId = externalPosId
    )
}
