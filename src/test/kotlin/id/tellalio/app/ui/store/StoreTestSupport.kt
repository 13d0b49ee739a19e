package id.tellalio.app.ui.store

import android.app.Dialog
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import id.tellalio.app.allViews
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Every TextView's text under [view], buttons included. */
fun texts(view: View): List<String> = view.allViews().filterIsInstance<TextView>().map { it.text.toString() }

fun click(root: View, text: String) {
    root.allViews().filterIsInstance<Button>().first { it.text.toString() == text }.performClick()
    shadowOf(Looper.getMainLooper()).idle()
}

fun latestDialogView(): View = (ShadowDialog.getLatestDialog() as Dialog).window!!.decorView
