/*
 * Bundles a stocktake session with the list of its server-side lines.
 */
package id.tellalio.app.lookup

import id.tellalio.app.data.StocktakeServerLine
import id.tellalio.app.data.StocktakeSession

data class StocktakeSummary(
  val session: StocktakeSession,
  val items: List<StocktakeServerLine>,
)
