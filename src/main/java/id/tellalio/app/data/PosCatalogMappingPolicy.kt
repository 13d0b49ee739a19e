/*
 * Picks the newest catalog mapping and uses it to fill a product's blank fields, keeping any
 * values the product already has, except the item code.
 */
package id.tellalio.app.data

object PosCatalogMappingPolicy {
    /**
     * Orders by importedAt and breaks ties by sessionUuid; returns null when no mappings are given
     * or all of them are null.
     */
    fun newest(vararg mappings: PosCatalogMapping?): PosCatalogMapping? =
        mappings.filterNotNull().maxWithOrNull(compareBy<PosCatalogMapping> { it.importedAt }.thenBy { it.sessionUuid })

    fun merge(product: Product, mapping: PosCatalogMapping?): Product {
        if (mapping == null) return product
        return product.copy(
            itemCode = mapping.itemCode,
            name = product.name?.takeIf { it.isNotBlank() } ?: mapping.name,
            brand = product.brand?.takeIf { it.isNotBlank() } ?: mapping.brand,
            manufacturer = product.manufacturer?.takeIf { it.isNotBlank() } ?: mapping.manufacturer,
            category = product.category?.takeIf { it.isNotBlank() } ?: mapping.category,
            unit = product.unit?.takeIf { it.isNotBlank() && !it.equals(Product.DEFAULT_UNIT, ignoreCase = true) }
                ?: mapping.unit ?: product.unit,
            externalPosId = product.externalPosId?.takeIf { it.isNotBlank() } ?: mapping.externalPosId,
        )
    }
}
