/*
 * Maps free-text unit names to a dimension, a base unit and a default conversion factor.
 * normalizeUnit folds case, whitespace and synonyms first, and both dimensionFor and
 * defaultConversion go through it before any lookup.
 */
package id.tellalio.app.data

import java.util.Locale

object UnitCatalog {
    /**
     * These sets list both raw and normalized spellings, but dimensionFor only ever looks up
     * normalized values.
     */
    private val countUnits = setOf("pcs", "pc", "buah", "pack", "pak", "dus", "box", "karton", "renteng", "renceng", "lusin")
    private val weightUnits = setOf("g", "gr", "gram", "kg")
    private val volumeUnits = setOf("ml", "l", "liter")

    fun dimensionFor(unit: String?): UnitDimension? {
        val normalized = normalizeUnit(unit) ?: return null
        return when (normalized) {
            in countUnits -> UnitDimension.COUNT
            in weightUnits -> UnitDimension.WEIGHT
            in volumeUnits -> UnitDimension.VOLUME
            else -> null
        }
    }

    fun defaultBaseUnit(dimension: UnitDimension?): String? = when (dimension) {
        UnitDimension.COUNT -> "pcs"
        UnitDimension.WEIGHT -> "g"
        UnitDimension.VOLUME -> "ml"
        null -> null
    }

    fun normalizeUnit(value: String?): String? {
        // Null, empty or whitespace-only input gives null; for example " Gram " becomes "g".
        val trimmed = value?.trim()?.lowercase(Locale.ROOT).orEmpty()
        if (trimmed.isBlank()) return null
        return when (trimmed) {
            "gram" -> "g"
            "gr" -> "g"
            "liter" -> "l"
            "pc" -> "pcs"
            "buah" -> "pcs"
            "pak" -> "pack"
            "renceng" -> "renteng"
            else -> trimmed
        }
    }

    /**
     * The dimension defaults from the unit but can be passed in separately. For example, "KG"
     * gives WEIGHT and 1000.0, "ml" gives 1.0, and an unknown unit gives 1.0.
     */
    fun defaultConversion(unit: String?, dimension: UnitDimension? = dimensionFor(unit)): Double {
        val normalized = normalizeUnit(unit)
        return when (dimension) {
            UnitDimension.WEIGHT -> if (normalized == "kg") 1000.0 else 1.0
            UnitDimension.VOLUME -> if (normalized == "l") 1000.0 else 1.0
            else -> 1.0
        }
    }

    /**
     * Rejects NaN, infinities, zero, negatives and anything above one billion.
     */
    fun isValidConversion(value: Double): Boolean = value.isFinite() && value > 0.0 && value <= 1_000_000_000.0
}
