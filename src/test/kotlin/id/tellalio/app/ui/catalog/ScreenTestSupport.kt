package id.tellalio.app.ui.catalog

import android.app.Activity
import android.app.AlertDialog
import android.view.View
import android.widget.EditText
import android.widget.TextView
import id.tellalio.app.allViews
import org.robolectric.shadows.ShadowAlertDialog

internal fun View.input(hint: String) = allViews().filterIsInstance<EditText>().first { it.hint?.toString() == hint }

internal fun Activity.textViewOrNull(text: String) =
    window.decorView.allViews().filterIsInstance<TextView>().firstOrNull { it !is EditText && it.text.toString() == text }

internal fun Activity.textView(text: String) = textViewOrNull(text) ?: throw AssertionError("no view \"$text\"")

internal fun latestDialog() = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog

internal fun AlertDialog.input(hint: String) = window!!.decorView.input(hint)
