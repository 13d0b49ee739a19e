/*
 * Maps an image point into view coordinates when the image is scaled uniformly to fill the view,
 * centered and cropped.
 */
package id.tellalio.app.scan

import kotlin.math.max

object RetailScanRegionMapper {
    fun centerCrop(
        x: Float,
        y: Float,
        imageWidth: Int,
        imageHeight: Int,
        viewWidth: Int,
        viewHeight: Int,
    ): MappedPoint? {
        if (imageWidth <= 0 || imageHeight <= 0 || viewWidth <= 0 || viewHeight <= 0) return null
        // The larger ratio makes the image cover the view. For example, 640x480 into 1080x1920
        // gives scale 4.0 and left -740.
        val scale = max(viewWidth.toFloat() / imageWidth, viewHeight.toFloat() / imageHeight)
        val croppedWidth = imageWidth * scale
        val croppedHeight = imageHeight * scale
        val left = (viewWidth - croppedWidth) / 2f
        val top = (viewHeight - croppedHeight) / 2f
        return MappedPoint(x = x * scale + left, y = y * scale + top)
    }
}
