package id.tellalio.app.ui.catalog

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import id.tellalio.app.TellaLioApp
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration

/** Lets the app's IO work and the main looper (its clock moving too) run until the condition holds. */
internal fun TellaLioApp.settle(condition: () -> Boolean = { true }) {
    repeat(1000) {
        ioExecutor.submit {}.get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(40))
        if (condition()) return
        Thread.sleep(10)
    }
    throw AssertionError("condition not reached")
}

internal fun View.all(): List<View> =
    if (this is ViewGroup) listOf(this) + (0 until childCount).flatMap { getChildAt(it).all() } else listOf(this)

internal fun View.input(hint: String) = all().filterIsInstance<EditText>().first { it.hint?.toString() == hint }

internal fun Activity.textViewOrNull(text: String) =
    window.decorView.all().filterIsInstance<TextView>().firstOrNull { it !is EditText && it.text.toString() == text }

internal fun Activity.textView(text: String) = textViewOrNull(text) ?: throw AssertionError("no view \"$text\"")

internal fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

internal fun AlertDialog.input(hint: String) = window!!.decorView.input(hint)
