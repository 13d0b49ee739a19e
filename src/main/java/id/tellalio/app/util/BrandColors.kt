/*
 * Holds the app's fixed colour palette as ARGB ints, parsed once when the object is first
 * accessed, so every view uses the same brand, text, surface and status colours.
 */
package id.tellalio.app.util

import android.graphics.Color

object BrandColors {
    val green = Color.parseColor("#176B45")
    val greenDark = Color.parseColor("#0E5235")
    val greenSoft = Color.parseColor("#EAF5EF")
    val ink = Color.parseColor("#17202A")
    val body = Color.parseColor("#44515C")
    val muted = Color.parseColor("#718078")
    val line = Color.parseColor("#DCE5E0")
    val surface = Color.WHITE
    val canvas = Color.parseColor("#F5F8F6")
    val warning = Color.parseColor("#A15C00")
    val danger = Color.parseColor("#A83232")
}
