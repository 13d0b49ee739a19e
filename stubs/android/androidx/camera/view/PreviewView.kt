// Stand-in for CameraX's PreviewView (androidx.camera:camera-view): an empty frame where the preview
// would be; the stand-in camera draws nothing.
package androidx.camera.view

import android.content.Context
import android.widget.FrameLayout
import androidx.camera.core.Preview

class PreviewView(context: Context) : FrameLayout(context) {
    enum class ImplementationMode { PERFORMANCE, COMPATIBLE }

    enum class ScaleType { FILL_CENTER }

    var implementationMode: ImplementationMode = ImplementationMode.PERFORMANCE
    var scaleType: ScaleType = ScaleType.FILL_CENTER
    val surfaceProvider: Preview.SurfaceProvider = object : Preview.SurfaceProvider {}
}
