// Stand-in for CameraX's Preview (androidx.camera:camera-core): the stand-in camera draws no preview.
package androidx.camera.core

class Preview private constructor() : UseCase() {
    /** Where a preview would be drawn (PreviewView.surfaceProvider). */
    interface SurfaceProvider

    class Builder {
        fun build(): Preview = Preview()
    }

    fun setSurfaceProvider(surfaceProvider: SurfaceProvider?) = Unit
}
