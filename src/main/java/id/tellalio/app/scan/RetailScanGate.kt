/*
 * Debounces a stream of per-frame barcode readings. A value must repeat in consecutive non-blank
 * frames, for both a frame count and an elapsed time, before onFrame returns Accept; the value is
 * then locked. A locked value is ignored until an unbroken run of blank frames, lasting long
 * enough, releases it. A different non-blank value can still be accepted while one is locked. All
 * six fields are shared state that is changed only under the instance monitor, and reset clears
 * them together.
 */
package id.tellalio.app.scan

/**
 * Accepts a barcode only after it has been seen for enough consecutive frames and time,
 * and accepts it again only after it has been absent long enough.
 */
class RetailScanGate(
    private val requiredStableFrames: Int = 4,
    private val minimumStableMs: Long = 120L,
    private val releaseEmptyFrames: Int = 3,
    private val minimumAbsenceMs: Long = 220L,
) {
    init {
        // At least two frames are required, so a single frame can never be accepted.
        require(requiredStableFrames >= 2)
        require(minimumStableMs >= 0L)
        require(releaseEmptyFrames >= 1)
        require(minimumAbsenceMs >= 0L)
    }

    private var candidate: String? = null
    private var candidateFrames = 0
    private var candidateSinceMs: Long? = null
    private var lockedBarcode: String? = null
    private var emptyFrames = 0
    private var emptySinceMs: Long? = null

    @Synchronized
    fun onFrame(barcode: String?, nowMs: Long): Decision {
        val cleaned = barcode?.takeIf { it.isNotBlank() }
        if (cleaned == null) {
            candidate = null
            candidateFrames = 0
            candidateSinceMs = null
            if (lockedBarcode != null) {
                // The absence timer starts on the first blank frame. With defaults, blanks at 0,
                // 100 and 250 ms give three frames and 250 ms elapsed, which releases the lock.
                if (emptyFrames == 0) emptySinceMs = nowMs
                emptyFrames++
                val emptyElapsed = nowMs - (emptySinceMs ?: nowMs)
                if (emptyFrames >= releaseEmptyFrames && emptyElapsed >= minimumAbsenceMs) {
                    lockedBarcode = null
                    emptyFrames = 0
                    emptySinceMs = null
                }
            }
            return Decision.None
        }

        // Any non-blank frame, even a different barcode, restarts the absence count.
        emptyFrames = 0
        emptySinceMs = null
        if (cleaned == lockedBarcode) {
            candidate = null
            candidateFrames = 0
            candidateSinceMs = null
            return Decision.None
        }

        // With defaults, frames at 0, 40, 80 and 120 ms give four frames and 120 ms elapsed, so
        // the fourth frame accepts. A different value restarts the count at 1.
        if (candidate == cleaned) {
            candidateFrames++
        } else {
            candidate = cleaned
            candidateFrames = 1
            candidateSinceMs = nowMs
        }
        val stableElapsed = nowMs - (candidateSinceMs ?: nowMs)
        if (candidateFrames < requiredStableFrames || stableElapsed < minimumStableMs) {
            return Decision.None
        }

        // Locking makes later identical frames return None at the equality check above.
        lockedBarcode = cleaned
        candidate = null
        candidateFrames = 0
        candidateSinceMs = null
        return Decision.Accept(cleaned)
    }

    @Synchronized
    fun reset() {
        candidate = null
        candidateFrames = 0
        candidateSinceMs = null
        lockedBarcode = null
        emptyFrames = 0
        emptySinceMs = null
    }

    sealed class Decision {
        data class Accept(val barcode: String) : Decision()
        data object None : Decision()
    }
}
