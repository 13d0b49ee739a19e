// Stand-in for CameraX's ImageAnalysis (androidx.camera:camera-core). While bound and its owner is
// started, the stand-in camera hands the analyzer one frame at a time on the analyzer's executor; the
// next frame comes only after the previous ImageProxy is closed (STRATEGY_KEEP_ONLY_LATEST, the only
// strategy the app asks for).
package androidx.camera.core

import android.media.Image
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    class Builder {
        fun setBackpressureStrategy(strategy: Int): Builder = this

        fun build(): ImageAnalysis = ImageAnalysis()
    }

    private class Target(val executor: Executor, val analyzer: Analyzer)

    @Volatile private var target: Target? = null
    @Volatile private var session: Any? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
        target = Target(executor, analyzer)
    }

    override fun start(frame: CameraFrame, active: () -> Boolean) {
        val current = Any()
        session = current
        thread(isDaemon = true, name = "camera-stand-in") {
            while (session === current) {
                val target = target
                if (target == null || !active()) {
                    Thread.sleep(FRAME_INTERVAL_MS)
                    continue
                }
                val closed = CountDownLatch(1)
                val proxy = FrameProxy(frame, closed)
                try {
                    target.executor.execute { target.analyzer.analyze(proxy) }
                } catch (_: RejectedExecutionException) {
                    break // the analyzer's executor has been shut down
                }
                while (session === current && !closed.await(FRAME_INTERVAL_MS, TimeUnit.MILLISECONDS)) Unit
                Thread.sleep(FRAME_INTERVAL_MS)
            }
        }
    }

    override fun stop() {
        session = null
    }

    private class FrameProxy(frame: CameraFrame, private val closed: CountDownLatch) : ImageProxy {
        override val image: Image = frame.newImage()
        override val width: Int = frame.width
        override val height: Int = frame.height
        override val imageInfo: ImageInfo = object : ImageInfo {
            override val rotationDegrees: Int = 0
        }

        override fun close() = closed.countDown()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
        private const val FRAME_INTERVAL_MS = 40L
    }
}
