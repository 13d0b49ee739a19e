// Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle): binds use cases to
// the stand-in camera (CameraFrame) for as long as their lifecycle owner lives.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.CameraFrame
import androidx.camera.core.CameraSelector
import androidx.camera.core.UseCase
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.Executor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

class ProcessCameraProvider private constructor() {
    private class Binding(val lifecycle: Lifecycle, val observer: LifecycleEventObserver, val useCases: List<UseCase>)

    private val bindings = ArrayList<Binding>()

    /** On the main thread, as in CameraX. Frames flow while the owner is started; its destruction unbinds. */
    fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase) {
        /**
         * cameraSelector is ignored and nothing is returned, unlike CameraX, which picks the
         * camera from the selector and returns a Camera.
         */
        val frame = CameraFrame.load()
        val started = AtomicBoolean(false)
        lateinit var binding: Binding
        val observer = LifecycleEventObserver { owner, event ->
            started.set(owner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED))
            if (event == Lifecycle.Event.ON_DESTROY) unbind(binding)
        }
        binding = Binding(lifecycleOwner.lifecycle, observer, useCases.toList())
        bindings += binding
        lifecycleOwner.lifecycle.addObserver(observer)
        useCases.forEach { it.start(frame, started::get) }
    }

    fun unbindAll() {
        bindings.toList().forEach(::unbind)
    }

    private fun unbind(binding: Binding) {
        if (!bindings.remove(binding)) return
        binding.useCases.forEach(UseCase::stop)
        binding.lifecycle.removeObserver(binding.observer)
    }

    private class Done<T>(private val value: T) : ListenableFuture<T> {
        override fun addListener(listener: Runnable, executor: Executor) = executor.execute(listener)
        override fun cancel(mayInterruptIfRunning: Boolean): Boolean = false
        override fun isCancelled(): Boolean = false
        override fun isDone(): Boolean = true
        override fun get(): T = value
        override fun get(timeout: Long, unit: TimeUnit): T = value
    }

    companion object {
        private val instance = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Done(instance)
    }
}
