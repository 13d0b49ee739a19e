package id.tellalio.app.util

import android.content.Context
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator

/** Short tone and vibration after a scan, each as the settings allow. */
object Feedback {
    fun success(context: Context) = signal(context, ToneGenerator.TONE_PROP_ACK, 150, 40L)

    fun error(context: Context) = signal(context, ToneGenerator.TONE_PROP_NACK, 300, 150L)

    private fun signal(context: Context, tone: Int, toneMs: Int, vibrationMs: Long) {
        val prefs = AppPreferences(context)
        if (prefs.soundEnabled) {
            // A device without an audio output refuses the generator; the count goes on silently.
            runCatching {
                val generator = ToneGenerator(AudioManager.STREAM_NOTIFICATION, 80)
                generator.startTone(tone, toneMs)
                Handler(Looper.getMainLooper()).postDelayed({ generator.release() }, toneMs + 100L)
            }
        }
        if (prefs.vibrationEnabled) {
            context.getSystemService(Vibrator::class.java)
                ?.vibrate(VibrationEffect.createOneShot(vibrationMs, VibrationEffect.DEFAULT_AMPLITUDE))
        }
    }
}
