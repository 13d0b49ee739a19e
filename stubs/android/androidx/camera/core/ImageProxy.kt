// Stand-in for CameraX's ImageProxy and ImageInfo (androidx.camera:camera-core): one frame of the
// stand-in camera (CameraFrame), upright, handed to an ImageAnalysis.Analyzer.
package androidx.camera.core

import android.media.Image

interface ImageProxy : AutoCloseable {
    val image: Image?
    val width: Int
    val height: Int
    val imageInfo: ImageInfo

    /** Releases the frame; the analysis delivers the next one only after this. */
    override fun close()
}

interface ImageInfo {
    val rotationDegrees: Int
}
