// Stand-in for CameraX's UseCase (androidx.camera:camera-core): what ProcessCameraProvider binds.
package androidx.camera.core

abstract class UseCase {
    /** Called on binding with the camera's picture; [active] tells whether the owner is started. */
    internal open fun start(frame: CameraFrame, active: () -> Boolean) = Unit

    internal open fun stop() = Unit
}
