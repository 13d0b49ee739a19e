/*
 * One stocktake session's identity, status, timestamps and count totals; a new instance defaults
 * to open at creation time.
 */
package id.tellalio.app.data

data class StocktakeSession(
    val sessionUuid: String,
    val name: String,
    val status: String = "open",
    val openedAt: Long = System.currentTimeMillis(),
    val closedAt: Long? = null,
    val countEntries: Int = 0,
    val deviceCount: Int = 0
) {
    /**
     * Case-sensitive match on "open"; any other status, including null-free variants like "Open",
     * is not open.
     */
    val isOpen: Boolean get() = status == "open"
}
