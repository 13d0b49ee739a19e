/*
 * Three presets of stable-frame count and time, chosen by wire value; null or unknown strings fall
 * back to BALANCED.
 */
package id.tellalio.app.scan

enum class ScannerSensitivity(
    val wireValue: String,
    val stableFrames: Int,
    val minimumStableMs: Long,
) {
    FAST("fast", stableFrames = 3, minimumStableMs = 90L),
    BALANCED("balanced", stableFrames = 4, minimumStableMs = 120L),
    ACCURATE("accurate", stableFrames = 6, minimumStableMs = 220L);

    /**
     * Only the stability settings are passed, so release frames and absence time keep the gate
     * defaults.
     */
    fun createGate(): RetailScanGate = RetailScanGate(
        requiredStableFrames = stableFrames,
        minimumStableMs = minimumStableMs,
    )

    companion object {
        fun fromWireValue(value: String?): ScannerSensitivity =
            entries.firstOrNull { it.wireValue == value } ?: BALANCED
    }
}
