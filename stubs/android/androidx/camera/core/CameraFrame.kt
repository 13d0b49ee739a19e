// Stand-in for the camera device behind CameraX (not a library class): its picture is the image file
// named by the system property tellalio.cameraFrameImage, read when the camera is bound and served as
// a grey YUV_420_888 android.media.Image (the picture's luminance in the Y plane, neutral chroma).
package androidx.camera.core

import android.graphics.ImageFormat
import android.media.Image
import java.io.File
import java.nio.ByteBuffer
import javax.imageio.ImageIO

internal class CameraFrame(val width: Int, val height: Int, private val luminance: ByteArray) {
    private val chroma = ByteArray(((width + 1) / 2) * ((height + 1) / 2)) { 128.toByte() }

    fun newImage(): Image = FrameImage(System.nanoTime())

    private inner class FrameImage(private val timestamp: Long) : Image() {
        private val planes: Array<Plane> = arrayOf(
            FramePlane(luminance, width),
            FramePlane(chroma, (width + 1) / 2),
            FramePlane(chroma, (width + 1) / 2),
        )

        override fun getFormat(): Int = ImageFormat.YUV_420_888
        override fun getWidth(): Int = this@CameraFrame.width
        override fun getHeight(): Int = this@CameraFrame.height
        override fun getTimestamp(): Long = timestamp
        override fun getTransform(): Int = 0
        override fun getScalingMode(): Int = 0
        override fun getPlanes(): Array<Plane> = planes
        override fun close() = Unit
    }

    private class FramePlane(bytes: ByteArray, private val rowStride: Int) : Image.Plane() {
        private val buffer = ByteBuffer.wrap(bytes).asReadOnlyBuffer()
        override fun getRowStride(): Int = rowStride
        override fun getPixelStride(): Int = 1
        override fun getBuffer(): ByteBuffer = buffer
    }

    companion object {
        const val PICTURE_PROPERTY = "tellalio.cameraFrameImage"

        /** Throws IllegalArgumentException, as CameraX does on a phone without a camera, when there is no picture. */
        fun load(): CameraFrame {
            val path = System.getProperty(PICTURE_PROPERTY).orEmpty()
            require(path.isNotBlank()) { "No camera: system property $PICTURE_PROPERTY names no picture" }
            val picture = ImageIO.read(File(path)) ?: throw IllegalArgumentException("No camera picture in $path")
            val luminance = ByteArray(picture.width * picture.height)
            for (y in 0 until picture.height) {
                for (x in 0 until picture.width) {
                    val rgb = picture.getRGB(x, y)
                    val grey = ((rgb shr 16 and 0xFF) * 299 + (rgb shr 8 and 0xFF) * 587 + (rgb and 0xFF) * 114) / 1000
                    luminance[y * picture.width + x] = grey.toByte()
                }
            }
            return CameraFrame(picture.width, picture.height, luminance)
        }
    }
}
