/*
 * Applies a point-of-sale inventory row to a product by trimming its item code, unit and external
 * id and ignoring blank values.
 */
package id.tellalio.app.data

object PosInventoryMappingPolicy {
    fun merge(product: Product, pos: PosInventorySnapshotRow?): Product {
        if (pos == null) return product
        val posItemCode = pos.itemCode?.trim()?.takeIf { it.isNotBlank() }
        val currentItemCode = product.itemCode?.trim()?.takeIf { it.isNotBlank() }
        // The product's own code wins unless ItemCodeGenerator calls it a legacy auto code; then a
        // point-of-sale code replaces it if one exists.
        val itemCode = when {
            currentItemCode != null && !ItemCodeGenerator.isLegacyAutoCode(currentItemCode) -> currentItemCode
            posItemCode != null -> posItemCode
            else -> currentItemCode
        }
        return product.copy(
            itemCode = itemCode,
            unit = pos.unit?.trim()?.takeIf { it.isNotBlank() } ?: product.unit,
            externalPosId = pos.externalPosId?.trim()?.takeIf { it.isNotBlank() } ?: product.externalPosId,
        )
    }
}
