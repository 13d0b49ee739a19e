/*
 * Three unit dimensions, each with a wire string and a display label.
 */
package id.tellalio.app.data

enum class UnitDimension(val wireValue: String, val displayName: String) {
    COUNT("count", "Jumlah"),
    WEIGHT("weight", "Berat"),
    VOLUME("volume", "Volume");

    companion object {
        /**
         * Trims the input and matches it case-insensitively; null or unknown input returns null.
         */
        fun fromWire(value: String?): UnitDimension? {
            val normalized = value?.trim()
            return entries.find { it.wireValue.equals(normalized, ignoreCase = true) }
        }
    }
}
