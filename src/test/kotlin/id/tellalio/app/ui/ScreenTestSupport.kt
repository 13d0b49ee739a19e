/*
 * Helpers shared by the screen tests find views in an activity's or dialog's window by text or
 * hint and press buttons. They settle or idle the main looper afterwards so each click's effects
 * are in place for the next assertion.
 */
package id.tellalio.app.ui

import android.app.Activity
import android.app.AlertDialog
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import id.tellalio.app.allViews
import id.tellalio.app.settle
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/**
 * first() throws if no EditText has this hint.
 */
internal fun View.input(hint: String) = allViews().filterIsInstance<EditText>().first { it.hint?.toString() == hint }

/**
 * EditTexts are skipped, so typed text never matches.
 */
internal fun Activity.textViewOrNull(text: String) =
    window.decorView.allViews().filterIsInstance<TextView>().firstOrNull { it !is EditText && it.text.toString() == text }

internal fun Activity.textView(text: String) = textViewOrNull(text) ?: throw AssertionError("no view \"$text\"")

internal fun latestDialog(): AlertDialog = ShadowAlertDialog.getLatestAlertDialog()

internal fun AlertDialog.input(hint: String) = window!!.decorView.input(hint)

fun Activity.views() = window.decorView.allViews()

/**
 * Returns null when no button shows the resource's text, which lets a test check that a button is
 * gone.
 */
fun Activity.button(text: Int): Button? = views().filterIsInstance<Button>().firstOrNull { it.text.toString() == getString(text) }

/**
 * !! throws if the button is missing, and settle lets the click's work finish.
 */
fun Activity.click(text: Int) {
    button(text)!!.performClick()
    settle()
}

/** Every TextView's text under [view], buttons included. */
fun texts(view: View): List<String> = view.allViews().filterIsInstance<TextView>().map { it.text.toString() }

/**
 * Only Buttons match, and a single idle round runs the main-thread follow-up. Work on other
 * threads is not waited for.
 */
fun click(root: View, text: String) {
    root.allViews().filterIsInstance<Button>().first { it.text.toString() == text }.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * ShadowDialog returns the latest dialog of any type, not only an AlertDialog.
 */
fun latestDialogView(): View = ShadowDialog.getLatestDialog().window!!.decorView
