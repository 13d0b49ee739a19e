/*
 * Immutable record of a preset's vendor, version, purpose, verification state and source.
 */
package id.tellalio.app.export

data class PosPresetMetadata(
    val vendor: String,
    val version: String,
    val purpose: String,
    val verified: Boolean,
    val sourceLabel: String,
    val sourceUrl: String?,
    val verifiedDate: String?,
    val note: String
)
