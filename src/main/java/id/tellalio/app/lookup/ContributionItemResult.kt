/*
 * Pairs a client mutation ID with an ok flag and nullable detail strings.
 */
package id.tellalio.app.lookup

data class ContributionItemResult(
    val clientMutationId: String,
    val ok: Boolean,
    val status: String?,
    val catalogVerificationStatus: String?,
    val error: String?,
    val message: String?,
)
