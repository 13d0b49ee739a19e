/*
 * Pairs a client mutation id with an ok flag, plus an optional status and message.
 */
package id.tellalio.app.lookup

data class StocktakeCountBatchItemResult(
  val clientMutationId: String,
  val ok: Boolean,
  val status: String?,
  val message: String?,
)
