package id.tellalio.app.lookup

sealed interface ContributionBatchOutcome {
    data class Success(val results: List<ContributionItemResult>) : ContributionBatchOutcome
    data class RetryableFailure(val message: String) : ContributionBatchOutcome
    data class PermanentFailure(val message: String) : ContributionBatchOutcome
}
