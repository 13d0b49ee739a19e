/*
 * Holds one product record keyed by a required barcode, with nullable pricing, stock,
 * unit-conversion and catalog-link fields. Defaults are evaluated on each construction, so each
 * new instance built without explicit values gets a fresh random productGroupUuid and both
 * timestamps set to the current time. copy keeps the existing values unless they are overridden.
 */
package id.tellalio.app.data

import java.util.UUID

data class Product(
    val id: Long = 0,
    val barcode: String,
    val itemCode: String? = null,
    val name: String?,
    val brand: String? = null,
    val manufacturer: String? = null,
    val variant: String? = null,
    val category: String? = null,
    val source: String = "manual",
    val sourceLicense: String? = null,
    val confidence: String = "unknown",
    val status: ProductStatus = ProductStatus.UNKNOWN,
    val purchasePrice: Double? = null,
    val salePrice: Double? = null,
    val stock: Double? = null,
    val minimumStock: Double? = null,
    val unit: String? = DEFAULT_UNIT,
    val notes: String? = null,
    val evidencePhotoPath: String? = null,
    val globalCatalogId: Long? = null,
    val productGroupUuid: String = UUID.randomUUID().toString(),
    val relatedBarcode: String? = null,
    val packageLabel: String? = null,
    val unitDimension: UnitDimension? = null,
    val baseUnit: String? = null,
    val conversionToBase: Double = 1.0,
    val netContentValue: Double? = null,
    val netContentUnit: String? = null,
    val externalPosId: String? = null,
    val createdAt: Long = System.currentTimeMillis(),
    val updatedAt: Long = System.currentTimeMillis()
) {
    companion object {
        /**
         * DEFAULT_UNIT also feeds the unit parameter default, so a Product built without a unit
         * reads "pcs".
         */
        const val DEFAULT_UNIT = "pcs"
        const val DEFAULT_INITIAL_MASTER_STOCK = 1000.0
        const val DEFAULT_MINIMUM_STOCK = 5.0
        const val LEGACY_DEFAULT_INITIAL_STOCK = 1000.0
        const val LEGACY_DEFAULT_MINIMUM_STOCK = 5.0
    }
}
