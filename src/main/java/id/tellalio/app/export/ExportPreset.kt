/*
 * A named export format that turns products and options into a table.
 */
package id.tellalio.app.export

import id.tellalio.app.data.Product

interface ExportPreset {
    val id: String
    val displayName: String
    fun build(products: List<Product>, options: ExportOptions = ExportOptions()): ExportTable
}
