/*
 * Holds one recognized text line with its height and width, and a top position that defaults to 0.
 */
package id.tellalio.app.ocr

data class OcrTextLine(
  val text: String,
  val height: Int,
  val width: Int,
  val top: Int = 0,
)
