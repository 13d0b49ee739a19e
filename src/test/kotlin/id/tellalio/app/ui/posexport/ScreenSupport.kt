package id.tellalio.app.ui.posexport

import android.app.Activity
import android.widget.Button
import id.tellalio.app.allViews
import id.tellalio.app.settle

fun Activity.views() = window.decorView.allViews()

fun Activity.button(text: Int): Button? = views().filterIsInstance<Button>().firstOrNull { it.text.toString() == getString(text) }

fun Activity.click(text: Int) {
    button(text)!!.performClick()
    settle()
}
