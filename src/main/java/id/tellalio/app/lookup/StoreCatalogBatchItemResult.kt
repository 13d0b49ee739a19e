/*
 * Carries one batch item's outcome: ok flag, optional status, message and store product id.
 */
package id.tellalio.app.lookup

data class StoreCatalogBatchItemResult(
  val clientMutationId: String,
  val ok: Boolean,
  val status: String?,
  val storeProductId: Long?,
  val message: String?,
)
