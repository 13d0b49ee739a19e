/*
 * Pairs a display name and an optional preset with its metadata.
 */
package id.tellalio.app.export

data class PosExportOption(
    val displayName: String,
    val preset: ExportPreset?,
    val metadata: PosPresetMetadata
)
