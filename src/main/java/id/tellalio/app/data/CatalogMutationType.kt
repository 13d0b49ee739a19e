/*
 * Gives each catalog change kind a fixed lowercase snake_case string, held in wireValue.
 */
package id.tellalio.app.data

enum class CatalogMutationType(val wireValue: String) {
    MANUAL_IDENTIFICATION("manual_identification"),
    IDENTITY_CORRECTION("identity_correction"),
    PROVIDER_OBSERVATION("provider_observation"),
    POS_IMPORT("pos_import")
}
